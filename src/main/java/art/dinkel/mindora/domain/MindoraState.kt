/*
 * Holds the whole app state as one immutable value; every field has a default, so MindoraState()
 * is an empty starting state, and updates produce new copies rather than changing it.
 */
package art.dinkel.mindora.domain

data class MindoraState(
    val settings: Settings = Settings(),
    val anamnesis: List<AnamnesisAnswer> = emptyList(),
    val sessions: List<Session> = emptyList(),
    val memory: List<MemoryItem> = emptyList(),
    val caseSections: List<CaseSection> = emptyList(),
    val notes: List<JournalNote> = emptyList(),
    val screenings: List<ScreeningResult> = emptyList(),
    val hypotheses: List<DiagnosticHypothesis> = emptyList(),
    val doNotStoreEvents: List<DoNotStoreEvent> = emptyList(),
    /** The provider test's last word; kept in memory only. */
    val providerMessage: String = "",
)
