/*
 * Tests the provider setup screen against the local ProviderStandIn. A valid key must load the
 * model list, store a tested config without the key itself and unlock the anamnesis, while a
 * missing key keeps loading disabled and a wrong key shows the provider's 401 message and stores
 * nothing. The server is created as an instance field, which also sets mindora.providerHost, and
 * it is stopped after each test.
 */
package art.dinkel.mindora

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import art.dinkel.mindora.data.MindoraJson
import art.dinkel.mindora.domain.MindoraState
import art.dinkel.mindora.domain.ProviderConfig
import art.dinkel.mindora.domain.Settings
import art.dinkel.mindora.llm.redactedKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ProviderStandIn

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit creates a new instance for each test method, so each test gets its own server on a
     * free port, and the property points at it before the launch.
     */
    private val server = ProviderStandIn(TEST_KEY).also { System.setProperty("mindora.providerHost", it.url) }
    /**
     * Trust is accepted, but no provider is configured, so the app opens setup.
     */
    private val trusted = MindoraState(settings = Settings(acceptedTrustAt = 1L))

    @After fun stop() = server.close()

    /**
     * The key goes into the field labeled "API-Key"; the button is scrolled into view before the
     * click.
     */
    private fun loadAndTest(key: String) {
        rule.onNodeWithText("API-Key").performTextInput(key)
        rule.onNodeWithText("Modelle laden & testen").performScrollTo().performClick()
    }

    @Test fun aKeyListsModelsChoosesOneAndPersistsTheTestedConfigWithoutTheKey() {
        launchWith(trusted, key = null).use {
            loadAndTest(TEST_KEY)
            rule.waitForText("Fertig. OpenRouter ist verbunden,", substring = true)
            // Some visible text must end with " ms.".
            rule.onNodeWithText(" ms.", substring = true).assertExists()
            rule.onNodeWithText("Llama 3.1 8B Instruct").assertExists()
            rule.onNodeWithText("Anamnese starten").performScrollTo().assertIsEnabled()
            val stored = vault().load()
            // Comparing the whole config pins the default model, the redacted preview and the
            // passed test, and it leaves no field for the raw key.
            assertEquals(ProviderConfig(selectedModel = "openai/gpt-4o-mini", keyPreview = redactedKey(TEST_KEY), testPassed = true), stored.settings.provider)
            // The key must not appear anywhere in the encoded state; it is kept only in the
            // vault's key slot, read in the next line.
            assertFalse(MindoraJson.encode(stored).contains(TEST_KEY))
            assertEquals(TEST_KEY, vault().readProviderKey("OPENROUTER"))
            rule.onNodeWithText("Anamnese starten").performClick()
            rule.onNodeWithText("Was führt dich gerade hierher?").assertExists()
        }
    }

    @Test fun withoutAKeyNothingLoadsAndAWrongKeyShowsTheProvidersErrorAndSavesNothing() {
        launchWith(trusted, key = null).use {
            // With the key field still empty the load button is disabled.
            rule.onNodeWithText("Modelle laden & testen").assertIsNotEnabled()
            loadAndTest("sk-wrong-key-000")
            rule.waitForText("OpenRouter HTTP 401: Invalid API key")
            rule.onNodeWithText("Anamnese starten").performScrollTo().assertIsNotEnabled()
            assertEquals("", vault().readProviderKey("OPENROUTER"))
            // A failed test leaves the default config, so no preview or flag is stored.
            assertEquals(ProviderConfig(), vault().load().settings.provider)
        }
    }
}
