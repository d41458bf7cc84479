/*
 * Pure helpers turn anamnesis answers and chat messages into the app's derived records. Answers
 * feed both the initial case sections and a short summary. At session end, messages yield memory
 * items, do-not-store events and a Session, which in turn adds a case section. The whole
 * MindoraState is read to build the model's system prompt, the search corpus and a plain-text
 * report. Smaller helpers give German labels for settings enums and return updated ProviderConfig
 * copies, so no shared mutable state is kept here.
 */
package art.dinkel.mindora

import art.dinkel.mindora.domain.AnamnesisAnswer
import art.dinkel.mindora.domain.CaseSection
import art.dinkel.mindora.domain.ChatMessage
import art.dinkel.mindora.domain.CoachMode
import art.dinkel.mindora.domain.DiagnosticStyle
import art.dinkel.mindora.domain.DoNotStoreEvent
import art.dinkel.mindora.domain.MemoryItem
import art.dinkel.mindora.domain.MindoraState
import art.dinkel.mindora.domain.NoteMode
import art.dinkel.mindora.domain.Proactivity
import art.dinkel.mindora.domain.ProviderConfig
import art.dinkel.mindora.domain.ProviderKind
import art.dinkel.mindora.domain.Session

/**
 * Section name paired with its question; anamnesisSummary looks up four of these names literally,
 * so renaming one here silently drops it from the summary.
 */
val anamnesisQuestions = listOf(
    "Aktueller Anlass" to "Was führt dich gerade hierher?",
    "Lebenslage" to "Wie sieht dein Alltag gerade aus – Arbeit, Beziehungen, Energie?",
    "Belastung" to "Was belastet dich aktuell am stärksten? Schlaf, Stimmung, Angst, Körper, Antrieb?",
    "Muster & Trigger" to "Welche Situationen oder Schleifen wiederholen sich?",
    "Vergangenheit" to "Gibt es etwas aus früheren Erfahrungen, das behutsam relevant sein könnte?",
    "Ressourcen" to "Was hilft dir, stabilisiert dich oder gibt dir Kraft?",
    "Ziele" to "Was soll sich durch Mindora verändern?",
    "Gesprächsstil" to "Wie soll ich mit dir sprechen – direkt, langsam, tief, praktisch?",
    "Grenzen" to "Welche Themen soll ich nicht drängen oder dauerhaft speichern?",
    "Sicherheitscheck" to "Gibt es aktuell akute Gefahr für dich oder andere?"
)

/**
 * Builds the nine fixed case sections, each filled from matching answers, e.g. "Trigger" takes
 * "trig" and matches "Muster & Trigger", while "Offene Hypothesen" matches nothing and falls back
 * to the first two answers.
 */
fun buildInitialCase(answers: List<AnamnesisAnswer>): List<CaseSection> = listOf(
    "Was ich über dich verstehe",
    "Zentrale Themen",
    "Wiederkehrende Muster",
    "Ressourcen",
    "Trigger",
    "Ziele",
    "Wie ich mit dir sprechen soll",
    "Sensible Grenzen",
    "Offene Hypothesen"
).map { title ->
    // An answer belongs to a section if its section name contains the first four letters of any title word
    val evidence = answers.filter { answer ->
        title.lowercase().split(" ").any { w -> answer.section.lowercase().contains(w.take(4)) }
    }.ifEmpty { answers.take(2) }
    // Each bullet is capped at 180 characters; the placeholder appears only when answers is empty,
    // since otherwise the fallback always yields evidence.
    CaseSection(
        title = title,
        content = evidence.joinToString("\n") { "• ${it.answer.take(180)}" }.ifBlank { "Noch offen – wird in Gesprächen verfeinert." },
        evidence = evidence.map { it.section }
    )
}

fun anamnesisSummary(answers: List<AnamnesisAnswer>): String {
    if (answers.isEmpty()) return "Noch keine Antworten vorhanden."
    // If a section was answered twice, associateBy keeps the later answer.
    val bySection = answers.associateBy { it.section }
    // Only four known sections are used, in this order, with "Ziele" shown as "Richtung"; if none
    // of them is present, the first four answers are listed under their own section names instead.
    val lines = listOfNotNull(
        bySection["Aktueller Anlass"]?.answer?.take(180)?.let { "Anlass: $it" },
        bySection["Belastung"]?.answer?.take(180)?.let { "Belastung: $it" },
        bySection["Ressourcen"]?.answer?.take(180)?.let { "Ressourcen: $it" },
        bySection["Ziele"]?.answer?.take(180)?.let { "Richtung: $it" }
    ).ifEmpty { answers.take(4).map { "${it.section}: ${it.answer.take(180)}" } }
    return lines.joinToString("\n\n")
}

/**
 * The last four user messages are taken before the "nicht speichern" filter, so an excluded
 * message is not replaced by an older one and fewer than four items can result.
 */
fun extractMemory(messages: List<ChatMessage>): List<MemoryItem> = messages.filter { it.role == "user" }.takeLast(4).mapNotNull { m ->
    if (m.content.contains("nicht speichern", true)) null
    else MemoryItem(category = "Gespräch", content = m.content.take(220), source = "session")
}

/**
 * The semantic hash keeps only lowercase letters and digits, up to 24 characters. For example, "Bitte
 * NICHT speichern!" becomes "bittenichtspeichern".
 */
fun doNotStoreEvents(messages: List<ChatMessage>): List<DoNotStoreEvent> =
    messages.filter { it.role == "user" && it.content.contains("nicht speichern", true) }
        .map { DoNotStoreEvent(abstractLabel = "wiederkehrend ausgeschlossener Inhalt", semanticHash = it.content.lowercase().filter { c -> c.isLetterOrDigit() }.take(24)) }

/**
 * Folds incoming items into old one at a time, so two near-identical incoming items also merge
 * with each other.
 */
fun mergeMemory(old: List<MemoryItem>, incoming: List<MemoryItem>): List<MemoryItem> {
    var out = old
    for (n in incoming) {
        // A match needs the same category and the same first 40 characters, ignoring case.
        val i = out.indexOfFirst { it.category == n.category && it.content.take(40).equals(n.content.take(40), true) }
        // A matching item that is not user-edited gains one evidence and 0.08 confidence up to
        // 0.95, e.g. 0.90 becomes 0.95; a match on a user-edited item keeps it unchanged and drops
        // the incoming one.
        out = if (i >= 0) out.mapIndexed { idx, m -> if (idx == i && !m.userEdited) m.copy(evidenceCount = m.evidenceCount + 1, confidence = minOf(0.95f, m.confidence + 0.08f)) else m } else out + n
    }
    return out
}

/**
 * The title comes from the first user message. The summary joins the last six messages of any
 * role, and open threads are taken from the last two user messages.
 */
fun closeSession(messages: List<ChatMessage>, mode: CoachMode): Session = Session(
    title = messages.firstOrNull { it.role == "user" }?.content?.take(48) ?: "Gespräch",
    summary = messages.takeLast(6).joinToString(" ") { it.content }.take(480),
    mode = mode,
    messages = messages,
    openThreads = messages.filter { it.role == "user" }.takeLast(2).map { it.content.take(80) },
    closedAt = System.currentTimeMillis()
)

/**
 * Each call appends one more section without deduplication, so closing several sessions grows the
 * case list by one per session.
 */
fun updateCaseFromSession(old: List<CaseSection>, session: Session, mem: List<MemoryItem>): List<CaseSection> =
    old + CaseSection(title = "Neue Session-Erkenntnis", content = session.summary.ifBlank { "Gespräch abgeschlossen." }, evidence = listOf(session.title))

/**
 * Matches the phrases as case-insensitive substrings and returns either an empty string or text
 * starting with a blank line, ready to append to a reply.
 */
fun riskHint(text: String): String = if (listOf("umbringen", "suizid", "ich bringe mich", "akut in gefahr").any { text.contains(it, true) }) "\n\nIch bleibe bei dir. Wenn du gerade unmittelbar in Gefahr bist oder Angst hast, dir etwas anzutun, hol bitte jetzt reale Hilfe dazu — 112, lokaler Notdienst oder eine Person in deiner Nähe. Und schreib mir parallel: Bist du gerade allein?" else ""

/**
 * Only UNDERSTAND echoes the user's input, capped at 120 characters; the other modes answer with
 * fixed text.
 */
fun offlineReply(input: String, mode: CoachMode): String = when (mode) {
    CoachMode.UNDERSTAND -> "Ich höre: ${input.take(120)}. Lass uns langsam sortieren: Was daran trifft dich am stärksten?"
    CoachMode.STABILIZE -> "Okay. Erst Stabilisierung: Spür deine Füße, atme einmal länger aus als ein. Was ist jetzt der kleinste sichere nächste Moment?"
    CoachMode.ACT -> "Lass uns konkret werden: Was wäre ein nächster kleiner Schritt, der in 10 Minuten machbar ist?"
}

/**
 * The mode and diagnostic style are inserted through their string form rather than label(); in
 * private mode the case sections are left out, otherwise the first six go in with content capped
 * at 180 characters.
 */
fun buildSystemPrompt(state: MindoraState, mode: CoachMode, privateMode: Boolean): String =
    "Du bist ${state.settings.persona.name}, Mindora-Coach. Stil: ruhig, tief, warm-direkt. Modus: $mode. " +
    "Diagnose-Stil: ${state.settings.diagnosticStyle}. Keine bestätigten Diagnosen, keine Medikamente. " +
    "Private Session: $privateMode. Arbeitsmodell: ${if (privateMode) "nicht verwenden." else state.caseSections.take(6).joinToString("\n") { "${it.title}: ${it.content.take(180)}" }}"

/**
 * Lines come in a fixed order (sessions with header, summary and every message, then memory, case
 * sections, notes and screenings) and are not truncated.
 */
fun allSearchLines(state: MindoraState): List<String> =
    state.sessions.flatMap { s -> listOf("Session: ${s.title}", s.summary) + s.messages.map { it.content } } +
        state.memory.map { it.content } +
        state.caseSections.map { "${it.title}: ${it.content}" } +
        state.notes.map { it.text } +
        state.screenings.map { "${it.instrument} ${it.comment}" }

/**
 * Uses only the first five memory items and first five case sections, with section content capped
 * at 120 characters.
 */
fun humanReport(state: MindoraState): String =
    "Selbstbericht/Memory: " + state.memory.take(5).joinToString("; ") { it.content } + "\n\n" +
        "Arbeitsmodell: " + state.caseSections.take(5).joinToString("; ") { "${it.title}: ${it.content.take(120)}" } +
        "\n\nKI-Hypothesen sind nicht als Diagnose zu verstehen."

/**
 * The when blocks list every constant without else, so adding an enum constant fails to compile
 * until a label is added here.
 */
fun DiagnosticStyle.label() = when (this) { DiagnosticStyle.CAUTIOUS -> "Behutsam"; DiagnosticStyle.BALANCED -> "Ausgewogen"; DiagnosticStyle.DIRECT -> "Direkt" }
fun Proactivity.label() = when (this) { Proactivity.GENTLE -> "Zurückhaltend"; Proactivity.LEADING -> "Führend" }
fun NoteMode.label() = when (this) { NoteMode.EVALUATE -> "Auswerten"; NoteMode.DO_NOT_EVALUATE -> "Nur festhalten"; NoteMode.PRIVATE -> "Privat" }

/**
 * A different provider gets a fresh config with only the provider set, so the model, key preview and
 * testPassed fall back to their defaults.
 */
fun changeProviderSelection(current: ProviderConfig, nextProvider: ProviderKind): ProviderConfig =
    if (current.provider == nextProvider) current else ProviderConfig(provider = nextProvider)
/**
 * Changing the model clears testPassed, so the new model has to be checked again.
 */
fun changeModelSelection(current: ProviderConfig, nextModel: String): ProviderConfig = current.copy(selectedModel = nextModel, testPassed = false)
/**
 * Keeps the provider and selected model, blanks the key preview and requires a new test.
 */
fun clearProviderSecret(current: ProviderConfig): ProviderConfig = current.copy(keyPreview = "", testPassed = false)
