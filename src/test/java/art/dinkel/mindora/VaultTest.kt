/*
 * Tests the vault directly, with no UI: a saved state loads back equal, provider keys are stored
 * and deleted per provider name, and the files under the app's data directory contain neither the
 * key nor state text in plain form.
 */
package art.dinkel.mindora

import android.app.QueuedWork
import androidx.test.core.app.ApplicationProvider
import art.dinkel.mindora.domain.MemoryItem
import art.dinkel.mindora.domain.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private val state = onboardedState().copy(memory = listOf(MemoryItem(category = "Gespräch", content = "Mein geheimes Thema")))

    @Test fun aSavedStateLoadsEqualAfterARestart() {
        // Before anything is saved, a load gives default settings.
        assertEquals(Settings(), vault().load().settings)
        vault().save(state)
        assertEquals(state, vault().load())
    }

    @Test fun providerKeysAreKeptOneAProvider() {
        vault().saveProviderKey("OPENROUTER", TEST_KEY)
        assertEquals(TEST_KEY, vault().readProviderKey("OPENROUTER"))
        // A provider with no stored key reads as an empty string.
        assertEquals("", vault().readProviderKey("GROQ"))
        vault().deleteProviderKey("OPENROUTER")
        assertEquals("", vault().readProviderKey("OPENROUTER"))
    }

    @Test fun storedFilesHoldNeitherTheKeyNorTheStateInTheClear() {
        vault().apply { save(state); saveProviderKey("OPENROUTER", TEST_KEY) }
        // Flushes queued asynchronous SharedPreferences writes, so the files are complete before
        // they are read.
        QueuedWork.waitToFinish()
        val files = ApplicationProvider.getApplicationContext<android.content.Context>().dataDir.walk().filter { it.isFile }.toList()
        assertTrue(files.any { it.name == "mindora_vault.xml" })
        val stored = files.joinToString { it.readText() }
        // The key, a memory text and the model name must not appear in any stored file.
        assertFalse(stored.contains(TEST_KEY) || stored.contains("geheimes") || stored.contains("gpt-4o-mini"))
    }
}
