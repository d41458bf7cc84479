/*
 * The More menu and its four sub-pages: settings, search, export and wipe, and exercises. None of
 * the pages changes state in place. Each one builds a new MindoraState with copy and hands it to
 * onState, so the caller owns the current state. The settings and export pages also call the vault
 * directly, for key deletion, for the JSON export and for deleting all data. Text being typed and
 * status lines are kept in local remember state, so they are lost when the page leaves
 * composition.
 */
package art.dinkel.mindora.ui.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import art.dinkel.mindora.allSearchLines
import art.dinkel.mindora.changeModelSelection
import art.dinkel.mindora.changeProviderSelection
import art.dinkel.mindora.clearProviderSecret
import art.dinkel.mindora.data.EncryptedMindoraVault
import art.dinkel.mindora.domain.DiagnosticStyle
import art.dinkel.mindora.domain.MindoraState
import art.dinkel.mindora.domain.Proactivity
import art.dinkel.mindora.domain.ProviderConfig
import art.dinkel.mindora.domain.ProviderKind
import art.dinkel.mindora.humanReport
import art.dinkel.mindora.label
import art.dinkel.mindora.ui.components.ChoiceChip
import art.dinkel.mindora.ui.components.GhostButton
import art.dinkel.mindora.ui.components.InfoCard
import art.dinkel.mindora.ui.components.PrimaryButton
import art.dinkel.mindora.ui.components.ScreenPage
import art.dinkel.mindora.ui.components.SectionLabel
import art.dinkel.mindora.ui.components.StatusText
import art.dinkel.mindora.ui.onboarding.label

/**
 * A plain menu: each button only calls the navigation callback for its sub-page.
 */
@Composable
fun MoreScreen(openSettings: () -> Unit, openSearch: () -> Unit, openExport: () -> Unit, openInterventions: () -> Unit) {
    ScreenPage("Mehr") {
        GhostButton("Einstellungen", onClick = openSettings)
        GhostButton("Suche", onClick = openSearch)
        GhostButton("Export & Löschen", onClick = openExport)
        GhostButton("Übungen", onClick = openInterventions)
    }
}

@Composable
fun SettingsScreen(state: MindoraState, vault: EncryptedMindoraVault, onState: (MindoraState) -> Unit, onBack: () -> Unit) {
    // This is the provider config from the state passed in. Each change below derives a new config
    // from it, not from any earlier edit.
    val provider = state.settings.provider
    // Rebuilds settings with only the provider replaced and reports the whole state, so every
    // other setting is carried over unchanged.
    fun setProvider(next: ProviderConfig) = onState(state.copy(settings = state.settings.copy(provider = next)))
    // The draft is keyed on the stored model, so the field resets whenever selectedModel changes,
    // for example after switching provider. While the user types and nothing is applied, the draft
    // is kept.
    var model by remember(provider.selectedModel) { mutableStateOf(provider.selectedModel) }
    ScreenPage("Einstellungen", onBack) {
        SectionLabel("Diagnose-Stil")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A style chip is selected when it equals the stored style. Tapping it replaces only
            // diagnosticStyle in the settings.
            DiagnosticStyle.entries.forEach { style ->
                ChoiceChip(style.label(), state.settings.diagnosticStyle == style) { onState(state.copy(settings = state.settings.copy(diagnosticStyle = style))) }
            }
        }
        SectionLabel("Proaktivität")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Same pattern for proactivity: one chip per enum constant, and a tap stores that
            // level.
            Proactivity.entries.forEach { level ->
                ChoiceChip(level.label(), state.settings.proactivity == level) { onState(state.copy(settings = state.settings.copy(proactivity = level))) }
            }
        }
        SectionLabel("Anbieter")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selection compares the config's provider kind. The new config is produced by
            // changeProviderSelection and stored through setProvider.
            ProviderKind.entries.forEach { kind ->
                ChoiceChip(kind.label, provider.provider == kind) { setProvider(changeProviderSelection(provider, kind)) }
            }
        }
        // Typing only changes the local draft. Nothing is stored until "Modell übernehmen" is
        // pressed.
        OutlinedTextField(model, { model = it }, Modifier.fillMaxWidth(), label = { Text("Modell-ID") }, singleLine = true)
        // The draft is trimmed before it is applied, so " llama " becomes "llama".
        GhostButton("Modell übernehmen") { setProvider(changeModelSelection(provider, model.trim())) }
        // Shows the stored preview, never the key itself. A blank preview reads as "keiner
        // gespeichert".
        StatusText("Key: ${provider.keyPreview.ifBlank { "keiner gespeichert" }}")
        GhostButton("Key löschen") {
            // The vault entry is found by the provider's enum name, the same name used when the
            // key was saved. After that, the config is cleared through clearProviderSecret.
            vault.deleteProviderKey(provider.provider.name)
            setProvider(clearProviderSecret(provider))
        }
    }
}

@Composable
fun SearchScreen(state: MindoraState, onBack: () -> Unit) {
    // The query lives only on this page and starts empty each time the page is opened.
    var query by remember { mutableStateOf("") }
    // A blank query gives no hits without scanning anything. Otherwise every line from
    // allSearchLines is matched, ignoring case, against the trimmed query, so "  schlaf " matches
    // "Schlafprobleme". The search runs again on every recomposition.
    val hits = if (query.isBlank()) emptyList() else allSearchLines(state).filter { it.contains(query.trim(), ignoreCase = true) }
    ScreenPage("Suche", onBack) {
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Suchbegriff") }, singleLine = true)
        hits.forEach { Text(it) }
        // "Nothing found" shows only for a real query with no hits. An empty field shows nothing
        // at all.
        if (query.isNotBlank() && hits.isEmpty()) StatusText("Nichts gefunden.")
    }
}

@Composable
fun ExportScreen(state: MindoraState, vault: EncryptedMindoraVault, onState: (MindoraState) -> Unit, onBack: () -> Unit) {
    // A single status line that is shared by export and delete; whichever ran last sets it.
    var status by remember { mutableStateOf("") }
    ScreenPage("Export & Löschen", onBack) {
        // The report is rebuilt from the current state on each recomposition.
        InfoCard("Bericht", humanReport(state))
        // The status line shows the absolute path of the file the vault wrote, so the user can
        // find it.
        PrimaryButton("Als JSON exportieren") { status = "Exportiert nach ${vault.export(state).absolutePath}" }
        GhostButton("Alle Daten löschen") {
            // The vault is cleared first and then the in-memory state is reset to a default
            // MindoraState, so the screen no longer shows data that was just deleted.
            vault.deleteAll()
            onState(MindoraState())
            status = "Alle Daten wurden gelöscht."
        }
        // The status line appears only after one of the two actions has run.
        if (status.isNotBlank()) StatusText(status)
    }
}

/**
 * Fixed exercise texts; nothing here reads or changes state.
 */
@Composable
fun InterventionsScreen(onBack: () -> Unit) {
    ScreenPage("Übungen", onBack) {
        InfoCard("Länger ausatmen", "Atme einige Male ruhig ein und jedes Mal etwas länger aus als ein.")
        InfoCard("Füße spüren", "Spür deine Füße auf dem Boden: wo sie aufliegen, wie sie dich tragen.")
        InfoCard("Kleinster nächster Schritt", "Was wäre ein nächster kleiner Schritt, der in 10 Minuten machbar ist?")
    }
}
