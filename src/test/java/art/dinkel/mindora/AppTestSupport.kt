package art.dinkel.mindora

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import art.dinkel.mindora.data.EncryptedMindoraVault
import art.dinkel.mindora.domain.MindoraState
import art.dinkel.mindora.domain.ProviderConfig
import art.dinkel.mindora.domain.Settings
import stubs.AndroidKeyStoreStub

const val TEST_KEY = "sk-or-test-0123456789"

/** A new vault on the app's context, with the Keystore stand-in installed. */
fun vault(): EncryptedMindoraVault {
    AndroidKeyStoreStub.install()
    return EncryptedMindoraVault(ApplicationProvider.getApplicationContext())
}

/** Trust accepted, provider tested (with TEST_KEY in the vault), anamnesis complete. */
fun onboardedState(model: String = "openai/gpt-4o-mini") = MindoraState(
    settings = Settings(
        acceptedTrustAt = 1L,
        anamnesisComplete = true,
        provider = ProviderConfig(selectedModel = model, keyPreview = "sk-o…6789", testPassed = true),
    ),
)

/** Stores the state (and the key) as an earlier run would have, then starts the app. */
fun launchWith(state: MindoraState, key: String? = TEST_KEY): ActivityScenario<MainActivity> {
    vault().apply {
        save(state)
        key?.let { saveProviderKey("OPENROUTER", it) }
    }
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.tab(label: String) =
    onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
