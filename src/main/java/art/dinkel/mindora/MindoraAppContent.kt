/*
 * Chooses what to compose from the current Screen value. The onboarding screens (trust, provider
 * setup, anamnesis and its summary) are shown directly, and any other value goes to MainShell.
 * Callbacks navigate by assigning screenState.value, which recomposes this function with the new
 * branch. Data changes go through updateState rather than writing mindoraState directly.
 */
package art.dinkel.mindora

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import art.dinkel.mindora.data.EncryptedMindoraVault
import art.dinkel.mindora.domain.MindoraState
import art.dinkel.mindora.ui.chat.ChatUiState
import art.dinkel.mindora.ui.onboarding.AnamnesisScreen
import art.dinkel.mindora.ui.onboarding.AnamnesisSummaryScreen
import art.dinkel.mindora.ui.onboarding.ProviderSetupScreen
import art.dinkel.mindora.ui.onboarding.TrustScreen

/**
 * Reading screenState.value and mindoraState.value during composition subscribes this function to
 * both, so assigning either one recomposes it.
 */
@Composable
fun MindoraAppContent(
    vault: EncryptedMindoraVault,
    updateState: (MindoraState) -> Unit,
    mindoraState: MutableState<MindoraState>,
    screenState: MutableState<Screen>,
    chat: ChatUiState
) {
    when (screenState.value) {
        // Accepting stamps acceptedTrustAt with the current epoch milliseconds before moving to
        // SETUP; copy keeps every other field of the state and its settings.
        Screen.TRUST -> TrustScreen(
            onAccept = {
                updateState(
                    mindoraState.value.copy(
                        settings = mindoraState.value.settings.copy(acceptedTrustAt = System.currentTimeMillis())
                    )
                )
                screenState.value = Screen.SETUP
            }
        )
        Screen.SETUP -> ProviderSetupScreen(
            state = mindoraState.value,
            vault = vault,
            onState = updateState,
            onDone = { screenState.value = Screen.ANAMNESIS }
        )
        // Anamnesis can end at HOME, which falls into the else branch, or at its summary.
        Screen.ANAMNESIS -> AnamnesisScreen(
            state = mindoraState.value,
            onState = updateState,
            onDone = { screenState.value = Screen.HOME },
            onSummary = { screenState.value = Screen.ANAMNESIS_SUMMARY }
        )
        // The summary gets no onState callback, so it can only navigate to CHAT or SELF.
        Screen.ANAMNESIS_SUMMARY -> AnamnesisSummaryScreen(
            state = mindoraState.value,
            onContinue = { screenState.value = Screen.CHAT },
            onCase = { screenState.value = Screen.SELF }
        )
        // Every screen past onboarding is hosted by the main shell.
        else -> MainShell(
            screen = screenState.value,
            navigate = { screenState.value = it },
            state = mindoraState.value,
            vault = vault,
            onState = updateState,
            chat = chat
        )
    }
}
