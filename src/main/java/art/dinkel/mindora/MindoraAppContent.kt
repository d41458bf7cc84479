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

@Composable
fun MindoraAppContent(
    vault: EncryptedMindoraVault,
    updateState: (MindoraState) -> Unit,
    mindoraState: MutableState<MindoraState>,
    screenState: MutableState<Screen>,
    chat: ChatUiState
) {
    // Navigation is only the value of screenState; every callback writes it to switch screens.
    when (screenState.value) {
        // Accepting trust stores the current epoch-millisecond time, then moves to setup; the
        // state update is issued before the screen changes.
        Screen.TRUST -> TrustScreen(
            onContinue = {
                updateState(
                    mindoraState.value.copy(
                        settings = mindoraState.value.settings.copy(trustAccepted = System.currentTimeMillis())
                    )
                )
                screenState.value = Screen.SETUP
            }
        )
        // Despite its name, onOpenChat leads to ANAMNESIS here, not CHAT.
        Screen.SETUP -> ProviderSetupScreen(
            state = mindoraState.value,
            vault = vault,
            onStateChanged = updateState,
            onOpenChat = { screenState.value = Screen.ANAMNESIS }
        )
        Screen.ANAMNESIS -> AnamnesisScreen(
            state = mindoraState.value,
            onStateChanged = updateState,
            onFinished = { screenState.value = Screen.HOME },
            onViewSummary = { screenState.value = Screen.ANAMNESIS_SUMMARY }
        )
        // The summary gets no onStateChanged callback, so it can only navigate to CHAT or SELF.
        Screen.ANAMNESIS_SUMMARY -> AnamnesisSummaryScreen(
            state = mindoraState.value,
            onOpenChat = { screenState.value = Screen.CHAT },
            onOpenSelf = { screenState.value = Screen.SELF }
        )
        // Every screen past onboarding is hosted by the main shell.
        else -> MainShell(
            screen = screenState.value,
            onScreen = { screenState.value = it },
            state = mindoraState.value,
            vault = vault,
            onStateChanged = updateState,
            chat = chat
        )
    }
}
