package art.dinkel.mindora.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import art.dinkel.mindora.domain.ChatMessage
import art.dinkel.mindora.domain.CoachMode

/** Zustand der aktiven Chat-Sitzung. */
class ChatUiState {
    val messages = mutableStateListOf<ChatMessage>()
    var mode by mutableStateOf(CoachMode.UNDERSTAND)
    var privateMode by mutableStateOf(false)
    var thinking by mutableStateOf(false)
    var status by mutableStateOf("")

    /**
     * Resets every field to its initial value so nothing carries over from the previous session;
     * continuing puts the previous session's messages back, so the next reply carries on that thread.
     */
    fun startNew(continuePrevious: Boolean, previous: List<ChatMessage> = emptyList()) {
        messages.clear()
        if (continuePrevious) messages.addAll(previous)
        privateMode = false
        thinking = false
        status = ""
        mode = CoachMode.UNDERSTAND
    }
}
