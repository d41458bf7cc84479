/*
 * Onboarding screens for Compose: a trust notice, provider setup, a step-by-step anamnesis and a
 * summary of the resulting working model. None of them holds app state itself. Each receives the
 * current MindoraState, reports a replaced copy through onState, and leaves navigation to the
 * onAccept, onDone, onSummary, onContinue and onCase callbacks. Provider setup writes the API key
 * to EncryptedMindoraVault and records testPassed, which gates the button that starts the
 * anamnesis. The anamnesis screen derives its next question from the answers already in state, so
 * pausing and returning resumes where it stopped.
 */
package art.dinkel.mindora.ui.onboarding

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudQueue
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import art.dinkel.mindora.anamnesisQuestions
import art.dinkel.mindora.buildInitialCase
import art.dinkel.mindora.data.EncryptedMindoraVault
import art.dinkel.mindora.domain.AnamnesisAnswer
import art.dinkel.mindora.domain.MemoryItem
import art.dinkel.mindora.domain.MindoraState
import art.dinkel.mindora.domain.ProviderKind
import art.dinkel.mindora.llm.LlmGateway
import art.dinkel.mindora.llm.ModelInfo
import art.dinkel.mindora.llm.defaultModel
import art.dinkel.mindora.llm.redactedKey
import art.dinkel.mindora.mergeMemory
import art.dinkel.mindora.ui.components.ChoiceChip
import art.dinkel.mindora.ui.components.GhostButton
import art.dinkel.mindora.ui.components.IconRow
import art.dinkel.mindora.ui.components.InfoCard
import art.dinkel.mindora.ui.components.MindoraCard
import art.dinkel.mindora.ui.components.PrimaryButton
import art.dinkel.mindora.ui.components.SectionLabel
import art.dinkel.mindora.ui.components.StatusText

import kotlinx.coroutines.launch

/**
 * Shared scaffold for TrustScreen, ProviderSetupScreen and AnamnesisSummaryScreen: a scrollable
 * column with the step label in upper case, then the headline, then the caller's content. The
 * content runs in the same ColumnScope, so it gets the same 14dp spacing.
 */
@Composable
private fun OnboardingColumn(
    step: String,
    headline: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(step.uppercase(), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
        Text(headline, style = MaterialTheme.typography.displaySmall)
        // The spacer sits between two spacedBy gaps, so headline and content end up 14 + 6 + 14 =
        // 34dp apart.
        Spacer(Modifier.height(6.dp))
        content()
    }
}

/**
 * Static disclosure screen; the only way on is onAccept.
 */
@Composable
fun TrustScreen(onAccept: () -> Unit) {
    OnboardingColumn("Mindora", "Ein ruhiger Raum für das, was dich wirklich beschäftigt.") {
        IconRow(Icons.Outlined.Lock, "Lokal zuerst", "Deine Daten bleiben zuerst lokal auf diesem Gerät.")
        IconRow(Icons.Outlined.Visibility, "Alles sichtbar", "Alles, was ich über dich lerne, kannst du ansehen, bearbeiten oder löschen.")
        IconRow(Icons.Outlined.CloudQueue, "Dein Schlüssel", "Wenn du Groq oder OpenRouter nutzt, werden Gesprächsinhalte zur Antwortgenerierung an diesen Anbieter gesendet.")
        IconRow(Icons.Outlined.FavoriteBorder, "Ehrliche Grenzen", "Ich kann dich begleiten und reflektieren – bei akuter Gefahr brauchst du reale Hilfe dazu.")
        Spacer(Modifier.height(10.dp))
        PrimaryButton("Ich verstehe – weiter", onClick = onAccept)
    }
}

/**
 * These remember calls take no keys, so the local fields are seeded from state and the vault on
 * first composition only. Later changes to state.settings.provider do not reset them.
 */
@Composable
fun ProviderSetupScreen(
    state: MindoraState,
    vault: EncryptedMindoraVault,
    onState: (MindoraState) -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Remembered so one gateway instance survives recompositions.
    val gateway = remember { LlmGateway() }
    var provider by remember { mutableStateOf(state.settings.provider.provider) }
    // Keys are stored per provider under provider.name, so each provider keeps its own key.
    var apiKey by remember { mutableStateOf(vault.readProviderKey(provider.name)) }
    var showKey by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf(state.settings.provider.selectedModel) }
    var models by remember { mutableStateOf<List<ModelInfo>>(emptyList()) }
    var status by remember { mutableStateOf("OpenRouter ist primär, Groq schnell. Dein Key bleibt verschlüsselt auf dem Gerät.") }

    OnboardingColumn("Einrichtung", "Verbinde dein Modell.") {
        SectionLabel("Anbieter")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            ChoiceChip("OpenRouter", provider == ProviderKind.OPENROUTER) {
                // provider is assigned before the read, so the key loaded belongs to the newly
                // chosen provider. Any text typed but not yet saved is replaced.
                provider = ProviderKind.OPENROUTER; apiKey = vault.readProviderKey(provider.name)
            }
            ChoiceChip("Groq", provider == ProviderKind.GROQ) {
                provider = ProviderKind.GROQ; apiKey = vault.readProviderKey(provider.name)
            }
        }
        OutlinedTextField(
            apiKey, { apiKey = it }, Modifier.fillMaxWidth(), label = { Text("API-Key") },
            trailingIcon = {
                TextButton({ showKey = !showKey }) { Text(if (showKey) "Verbergen" else "Anzeigen") }
            },
            visualTransformation = if (showKey) VisualTransformation.None else PasswordVisualTransformation(),
            singleLine = true, shape = MaterialTheme.shapes.medium,
        )
        // Order inside the coroutine: the model list is fetched first, and the key is saved only
        // if that call returns. Any exception in this block skips the remaining steps and ends up
        // in onFailure, so nothing is stored or reported to onState.
        PrimaryButton("Modelle laden & testen", enabled = apiKey.isNotBlank(), onClick = {
            scope.launch {
                status = "Ich lade verfügbare Modelle und prüfe eine kurze, sichere Antwort…"
                runCatching {
                    val list = gateway.models(provider, apiKey)
                    vault.saveProviderKey(provider.name, apiKey)
                    val chosen = selectedModelFor(provider, list, selected)
                    // testPassed still holds its previous value here; it is overwritten from the
                    // connection check when onState is called below.
                    val settings = state.settings.copy(provider = state.settings.provider.copy(provider = provider, selectedModel = chosen, keyPreview = redactedKey(apiKey)))
                    val checked = gateway.testConnection(settings, apiKey)
                    // onState runs before the local models and selected fields change, so the
                    // parent state already has the chosen model when the picker appears.
                    onState(state.copy(settings = settings.copy(provider = settings.provider.copy(testPassed = checked.ok)), providerMessage = if (checked.ok) "Verbindung bestätigt." else checked.message))
                    models = list; selected = chosen
                    // If latencyMs is null the message shows a dash, e.g. "Fertig. Groq ist
                    // verbunden, – ms."
                    status = if (checked.ok) "Fertig. ${provider.label} ist verbunden, ${checked.latencyMs ?: "–"} ms." else checked.message
                }.onFailure { status = it.message ?: "Verbindung fehlgeschlagen." }
            }
        })
        // This removes the vault entry and clears the field only; MindoraState, including
        // testPassed and keyPreview, is not updated here.
        TextButton(onClick = { vault.deleteProviderKey(provider.name); apiKey = "" }) { Text("Key löschen") }
        StatusText(status)
        // models stays empty until a load succeeds, so the picker is hidden on first entry.
        if (models.isNotEmpty()) {
            SectionLabel("Modell wählen")
            // Picking a model changes only the local selection. It reaches MindoraState on the
            // next load and test, through selectedModelFor.
            ModelPicker(models = models, selected = selected, onSelect = { selected = it })
        }
        Spacer(Modifier.height(6.dp))
        // Gated by testPassed from the incoming state, so it enables only after the parent applies
        // the onState update.
        PrimaryButton("Anamnese starten", enabled = state.settings.provider.testPassed, onClick = onDone)
    }
}

/**
 * Shows at most maxItems models, 80 by default, taken from the front of the list. With 150 models,
 * a selected id at index 100 is not visible and no radio button appears checked. A tap on the row
 * or on the radio button reports model.id.
 */
@Composable
fun ModelPicker(models: List<ModelInfo>, selected: String, onSelect: (String) -> Unit, maxItems: Int = 80) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceContainerLow, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        // The fixed height matters because this sits inside a vertically scrolling parent, and a
        // LazyColumn with unbounded height in the same direction fails at layout.
        LazyColumn(Modifier.height(240.dp).padding(vertical = 6.dp)) {
            items(models.take(maxItems)) { model ->
                Row(Modifier.fillMaxWidth().clickable { onSelect(model.id) }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected == model.id, { onSelect(model.id) })
                    Column(Modifier.padding(start = 8.dp)) {
                        Text(model.label, fontWeight = FontWeight.Medium)
                        Text(model.id, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * Finds the next question as the first entry in anamnesisQuestions whose section (first) has no
 * answer yet; the question text is second. When no entry is left, the screen offers to build the
 * working model instead.
 */
@Composable
fun AnamnesisScreen(state: MindoraState, onState: (MindoraState) -> Unit, onDone: () -> Unit, onSummary: () -> Unit) {
    // Progress is tracked by section name, so entries that share a section title count as answered
    // once any one of them is.
    val answeredSection = state.anamnesis.map { it.section }.toSet()
    val next = anamnesisQuestions.firstOrNull { it.first !in answeredSection }
    // Keyed on the section, so the field clears when the next question appears. It becomes null
    // once all sections are answered.
    var answer by remember(next?.first) { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Bestandsaufnahme".uppercase(), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
        // Fraction of answers to questions: 3 answers out of 12 questions fill the bar to 0.25.
        LinearProgressIndicator({ state.anamnesis.size.toFloat() / anamnesisQuestions.size }, Modifier.fillMaxWidth().height(6.dp), strokeCap = StrokeCap.Round)
        Text("${state.anamnesis.size} von ${anamnesisQuestions.size} · modular und pausierbar", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
        if (next != null) {
            Text(next.first, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.secondary)
            Text(next.second, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(4.dp))
            OutlinedTextField(answer, { answer = it }, Modifier.fillMaxWidth().height(170.dp), placeholder = { Text("Nimm dir ruhig Zeit. Eine kurze Antwort reicht zum Beginn.") }, minLines = 4, shape = MaterialTheme.shapes.medium, colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = MaterialTheme.colorScheme.surface, unfocusedContainerColor = MaterialTheme.colorScheme.surface))
            // The button needs non-blank input and stores the trimmed text. Appending to anamnesis
            // changes answeredSection on the next composition, which moves next on to the
            // following question.
            PrimaryButton("Weiter", enabled = answer.isNotBlank(), onClick = {
                val item = AnamnesisAnswer(section = next.first, question = next.second, answer = answer.trim())
                onState(state.copy(anamnesis = state.anamnesis + item))
            })
            // Pausing discards the text in the field; answers already appended stay in state, so
            // the screen resumes at the same question.
            TextButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Anamnesis jetzt pausieren") }
        } else {
            // Reached only when every section in anamnesisQuestions has an answer.
            Text("Alles da.", style = MaterialTheme.typography.headlineMedium)
            Text("Die erste Anamnese ist vollständig. Ich erstelle daraus dein erstes Arbeitsmodell – sichtbar, bearbeitbar, löschbar.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(6.dp))
            // Only the first five answers seed memory, each cut to 240 characters.
            // `anamnesisComplete` is set in the same update, before navigating to the summary.
            PrimaryButton("Arbeitsmodell erstellen", onClick = {
                val initial = buildInitialCase(state.anamnesis)
                val combined = mergeMemory(state.memory, state.anamnesis.take(5).map { MemoryItem(category = it.section, content = it.answer.take(240), source = "anamnesis") })
                onState(state.copy(settings = state.settings.copy(anamnesisComplete = true), memory = combined, caseSections = initial))
                onSummary()
            })
        }
    }
}

/**
 * Read-only view of the model produced at the end of the anamnesis. It shows the first four memory
 * items and up to six case sections; both buttons only navigate.
 */
@Composable
fun AnamnesisSummaryScreen(state: MindoraState, onContinue: () -> Unit, onCase: () -> Unit) {
    OnboardingColumn("Dein Arbeitsmodell", "Aus deiner Anamnese entstanden.") {
        Text("Das ist die erste verdichtete Zusammenfassung. Sie ist kein Urteil, sondern ein Arbeitsmodell, das du jederzeit bearbeiten oder löschen kannst.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        MindoraCard(tone = MaterialTheme.colorScheme.primaryContainer) {
            Text("Was ich gerade für wichtig halte", fontWeight = FontWeight.SemiBold)
            // Items appear in list order, so the four shown depend on the order mergeMemory
            // returned.
            state.memory.take(4).forEach { Text("• ${it.content}") }
            // Fallback line when memory holds nothing, so the card is never empty.
            if (state.memory.isEmpty()) Text("• Noch nicht genug Informationen – du kannst auch jetzt nur mit einem Anliegen starten.")
        }
        // Sections beyond the sixth are not shown here.
        state.caseSections.take(6).forEach { section -> InfoCard(section.title, section.content) }
        Spacer(Modifier.height(6.dp))
        PrimaryButton("Erste Session beginnen", onClick = onContinue)
        GhostButton("Arbeitsmodell im Detail ansehen", onClick = onCase)
    }
}

/** The selected model when the list holds it, else the provider's default. */
fun selectedModelFor(provider: ProviderKind, models: List<ModelInfo>, selected: String): String =
    if (models.any { it.id == selected }) selected else defaultModel(provider, models)

/**
 * Display name used in the setup status message. The when has no else branch, so it compiles only
 * while these two constants cover every ProviderKind.
 */
val ProviderKind.label: String
    get() = when (this) {
        ProviderKind.OPENROUTER -> "OpenRouter"
        ProviderKind.GROQ -> "Groq"
    }
