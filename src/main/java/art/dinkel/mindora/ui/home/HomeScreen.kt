package art.dinkel.mindora.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import art.dinkel.mindora.domain.MindoraState
import art.dinkel.mindora.ui.components.GhostButton
import art.dinkel.mindora.ui.components.MindoraCard
import art.dinkel.mindora.ui.components.PrimaryButton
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
    val last = state.sessions.lastOrNull()
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Dein Raum", style = MaterialTheme.typography.headlineMedium)
        Text("Womit möchtest du heute anfangen?", color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (hasMessages) PrimaryButton("Gespräch fortsetzen", onClick = onContinue)
        PrimaryButton("Neues Gespräch beginnen", onClick = onStartFresh)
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
