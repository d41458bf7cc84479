/*
 * The home tab lets the user continue the current conversation, start a new one, reopen the most
 * recent stored session, or jump to memory or exercises. It keeps no state of its own: every
 * choice goes out through one of the callbacks, and the caller decides where to navigate. What is
 * shown depends on hasMessages and on whether state.sessions has any entries.
 */
package art.dinkel.mindora.ui.home

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import art.dinkel.mindora.domain.MindoraState
import art.dinkel.mindora.ui.components.GhostButton
import art.dinkel.mindora.ui.components.MindoraCard
import art.dinkel.mindora.ui.components.PrimaryButton
import art.dinkel.mindora.ui.components.ScreenPage
import art.dinkel.mindora.ui.components.SectionLabel

/** The "Raum" tab: where a conversation starts or goes on. */
@Composable
fun HomeScreen(
    state: MindoraState,
    hasMessages: Boolean,
    onContinue: () -> Unit,
    onStartFresh: () -> Unit,
    onContinueLast: () -> Unit,
    onOpenMemory: () -> Unit,
    onOpenInterventions: () -> Unit,
) {
    // The newest session is taken as the last element of the list. It is null when no session has
    // been stored, and that hides the whole "last session" block.
    val last = state.sessions.lastOrNull()
    ScreenPage("Dein Raum") {
        Text("Womit möchtest du heute anfangen?", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // "Continue conversation" appears only while the caller reports messages in progress. "New
        // conversation" is always shown.
        if (hasMessages) PrimaryButton("Gespräch fortsetzen", onClick = onContinue)
        PrimaryButton("Neues Gespräch beginnen", onClick = onStartFresh)
        // The card and its button share one condition, so the "continue last session" button never
        // appears without a title to show.
        if (last != null) {
            MindoraCard(tone = MaterialTheme.colorScheme.surfaceContainer) {
                SectionLabel("Letzte Session")
                Text(last.title)
            }
            GhostButton("Letzte Session fortsetzen", onClick = onContinueLast)
        }
        GhostButton("Was ich über dich weiß", onClick = onOpenMemory)
        GhostButton("Übungen", onClick = onOpenInterventions)
    }
}
