/*
 * Converts the whole MindoraState to a single JSON string and back with org.json. encode hands the
 * settings and each list of the state to a private writer per type. decode reads the same keys
 * through matching reader functions. Every key a *Json helper writes must therefore be read under
 * the same name by its *From counterpart. Nested objects and string lists are built by the same
 * helpers on both sides, so a change to one record type touches exactly one writer and one reader.
 */
package art.dinkel.mindora.data

import art.dinkel.mindora.domain.AnamnesisAnswer
import art.dinkel.mindora.domain.CaseSection
import art.dinkel.mindora.domain.ChatMessage
import art.dinkel.mindora.domain.CoachMode
import art.dinkel.mindora.domain.CoachPersona
import art.dinkel.mindora.domain.DiagnosticHypothesis
import art.dinkel.mindora.domain.DiagnosticStyle
import art.dinkel.mindora.domain.DoNotStoreEvent
import art.dinkel.mindora.domain.JournalNote
import art.dinkel.mindora.domain.MemoryItem
import art.dinkel.mindora.domain.MindoraState
import art.dinkel.mindora.domain.NoteMode
import art.dinkel.mindora.domain.Proactivity
import art.dinkel.mindora.domain.ProviderConfig
import art.dinkel.mindora.domain.ProviderKind
import art.dinkel.mindora.domain.ScreeningResult
import art.dinkel.mindora.domain.Session
import art.dinkel.mindora.domain.SessionKind
import art.dinkel.mindora.domain.Settings

import org.json.JSONArray
import org.json.JSONObject

/**
 * Handgeschriebene JSON-Kodierung (org.json) fuer den MindoraState.
 * Toleriert fehlende Felder.
 */
object MindoraJson {

    /**
     * Each list becomes a JSON array under a fixed top-level key. These key names are the storage
     * format, so renaming one here without the same change in decode leaves that list empty on the
     * next load.
     */
    fun encode(state: MindoraState): String {
        val o = JSONObject()
        o.put("settings", settingsJson(state.settings))
        o.put("anamnesis", JSONArray().apply { state.anamnesis.forEach { put(anamnesisJson(it)) } })
        o.put("sessions", JSONArray().apply { state.sessions.forEach { put(sessionJson(it)) } })
        o.put("memory", JSONArray().apply { state.memory.forEach { put(memoryJson(it)) } })
        o.put("caseSections", JSONArray().apply { state.caseSections.forEach { put(caseJson(it)) } })
        o.put("notes", JSONArray().apply { state.notes.forEach { put(noteJson(it)) } })
        o.put("screenings", JSONArray().apply { state.screenings.forEach { put(screeningJson(it)) } })
        o.put("hypotheses", JSONArray().apply { state.hypotheses.forEach { put(hypothesisJson(it)) } })
        o.put("doNotStoreEvents", JSONArray().apply { state.doNotStoreEvents.forEach { put(doNotStoreJson(it)) } })
        return o.toString()
    }

    fun decode(raw: String?): MindoraState {
        // Null, empty or whitespace-only input yields a fresh default state instead of a parse
        // error.
        if (raw.isNullOrBlank()) return MindoraState()
        // Non-blank text that is not a valid JSON object makes this constructor throw
        // JSONException, which propagates to the caller.
        val o = JSONObject(raw)
        // Reads a top-level array by name. A missing key gives an empty list, and entries that are
        // not JSON objects are dropped by mapNotNull, so an array like [{...}, 3, null] yields one
        // element.
        fun <T> arr(name: String, f: (JSONObject) -> T): List<T> {
            val a = o.optJSONArray(name) ?: return emptyList()
            return (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let(f) }
        }
        // The readers use valueOf for enum fields, so an enum name that is present in the text but
        // unknown to the enum throws IllegalArgumentException and aborts the whole decode; only a
        // missing key falls back to the default name.
        return MindoraState(
            settings = settingsFrom(o.optJSONObject("settings")),
            anamnesis = arr("anamnesis") { anamnesisFrom(it) },
            sessions = arr("sessions") { sessionFrom(it) },
            memory = arr("memory") { memoryFrom(it) },
            caseSections = arr("caseSections") { caseFrom(it) },
            notes = arr("notes") { noteFrom(it) },
            screenings = arr("screenings") { screeningFrom(it) },
            hypotheses = arr("hypotheses") { hypothesisFrom(it) },
            doNotStoreEvents = arr("doNotStoreEvents") { doNotStoreFrom(it) },
        )
    }

    // ---- Settings ----
    private fun providerJson(p: ProviderConfig) = JSONObject()
        .put("provider", p.provider.name)
        .put("selectedModel", p.selectedModel)
        .put("keyPreview", p.keyPreview)
        .put("testPassed", p.testPassed)

    /**
     * A null object gives the full default provider config. With an object present, a missing
     * provider key falls back to OPENROUTER, and the other keys fall back to empty string or
     * false.
     */
    private fun providerFrom(o: JSONObject?): ProviderConfig = ProviderConfig(
        provider = ProviderKind.valueOf(o?.optString("provider", "OPENROUTER") ?: "OPENROUTER"),
        selectedModel = o?.optString("selectedModel") ?: "",
        keyPreview = o?.optString("keyPreview") ?: "",
        testPassed = o?.optBoolean("testPassed") ?: false,
    )

    private fun personaJson(p: CoachPersona) = JSONObject()
        .put("name", p.name)
        .put("voiceStyle", p.voiceStyle)
        .put("visualMode", p.visualMode)
        .put("avatarAssetUri", p.avatarAssetUri)
        .put("personaIntensity", p.personaIntensity)

    /**
     * avatarAssetUri becomes null when absent or blank. Because org.json drops a key whose put
     * value is null, a null URI written by personaJson reads back as null too.
     */
    private fun personaFrom(o: JSONObject?): CoachPersona = CoachPersona(
        name = o?.optString("name", "Mindora") ?: "Mindora",
        voiceStyle = o?.optString("voiceStyle", "ruhig, tief, warm-direkt") ?: "ruhig, tief, warm-direkt",
        visualMode = o?.optString("visualMode", "system") ?: "system",
        avatarAssetUri = o?.optString("avatarAssetUri").takeUnless { it.isNullOrBlank() },
        personaIntensity = o?.optString("personaIntensity", "subtle") ?: "subtle",
    )

    /**
     * Enums are stored by their constant name, so renaming a constant changes the format: names
     * already stored would then fail in valueOf.
     */
    private fun settingsJson(s: Settings) = JSONObject().apply {
        put("acceptedTrustAt", s.acceptedTrustAt)
        put("language", s.language)
        put("diagnosticStyle", s.diagnosticStyle.name)
        put("proactivity", s.proactivity.name)
        put("notificationsOptIn", s.notificationsOptIn)
        put("autoLockMinutes", s.autoLockMinutes)
        put("appLockEnabled", s.appLockEnabled)
        put("persona", personaJson(s.persona))
        put("provider", providerJson(s.provider))
        put("anamnesisComplete", s.anamnesisComplete)
    }

    /**
     * Without a settings object, the Settings constructor defaults apply. With one, each missing
     * key takes the fallback written here: autoLockMinutes 5, diagnosticStyle BALANCED,
     * proactivity GENTLE, language "system", and 0 or false for the other numbers and flags.
     */
    private fun settingsFrom(o: JSONObject?): Settings {
        if (o == null) return Settings()
        return Settings(
            acceptedTrustAt = o.optLong("acceptedTrustAt"),
            language = o.optString("language", "system"),
            diagnosticStyle = DiagnosticStyle.valueOf(o.optString("diagnosticStyle", "BALANCED")),
            proactivity = Proactivity.valueOf(o.optString("proactivity", "GENTLE")),
            notificationsOptIn = o.optBoolean("notificationsOptIn"),
            autoLockMinutes = o.optInt("autoLockMinutes", 5),
            appLockEnabled = o.optBoolean("appLockEnabled"),
            persona = personaFrom(o.optJSONObject("persona")),
            provider = providerFrom(o.optJSONObject("provider")),
            anamnesisComplete = o.optBoolean("anamnesisComplete"),
        )
    }

    private fun anamnesisJson(a: AnamnesisAnswer) = JSONObject()
        .put("id", a.id).put("section", a.section).put("question", a.question)
        .put("answer", a.answer).put("createdAt", a.createdAt)

    /**
     * Every field falls back to empty string or 0, so a partially written answer still loads.
     */
    private fun anamnesisFrom(o: JSONObject) = AnamnesisAnswer(
        id = o.optString("id"), section = o.optString("section"),
        question = o.optString("question"), answer = o.optString("answer"),
        createdAt = o.optLong("createdAt"),
    )

    private fun msgJson(m: ChatMessage) = JSONObject()
        .put("id", m.id).put("role", m.role).put("content", m.content).put("createdAt", m.createdAt)

    /**
     * role is read as free text, not as an enum, so any stored value loads unchanged and cannot
     * make decode throw.
     */
    private fun msgFrom(o: JSONObject) = ChatMessage(
        id = o.optString("id"), role = o.optString("role"),
        content = o.optString("content"), createdAt = o.optLong("createdAt"),
    )

    /**
     * An open session's closedAt is written as an explicit JSON null. sessionFrom's isNull check
     * turns that, or a missing key, back into null, and only a present number becomes a timestamp.
     */
    private fun sessionJson(s: Session) = JSONObject()
        .put("id", s.id).put("title", s.title).put("kind", s.kind.name).put("mode", s.mode.name)
        .put("messages", JSONArray().apply { s.messages.forEach { put(msgJson(it)) } })
        .put("summary", s.summary)
        .put("openThreads", listJson(s.openThreads))
        .put("createdAt", s.createdAt)
        .put("closedAt", s.closedAt ?: JSONObject.NULL)

    /**
     * Messages are read like the top-level arrays, skipping non-object entries, while openThreads
     * keeps one string per array element.
     */
    private fun sessionFrom(o: JSONObject) = Session(
        id = o.optString("id"), title = o.optString("title"),
        kind = SessionKind.valueOf(o.optString("kind", "NORMAL")),
        mode = CoachMode.valueOf(o.optString("mode", "UNDERSTAND")),
        messages = (o.optJSONArray("messages")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::msgFrom) } }) ?: emptyList(),
        summary = o.optString("summary"),
        openThreads = o.optJSONArray("openThreads")?.let { strings(it) } ?: emptyList(),
        createdAt = o.optLong("createdAt"),
        closedAt = if (o.isNull("closedAt")) null else o.optLong("closedAt"),
    )

    private fun memoryJson(m: MemoryItem) = JSONObject()
        .put("id", m.id).put("category", m.category).put("content", m.content)
        .put("confidence", m.confidence).put("evidenceCount", m.evidenceCount)
        .put("source", m.source).put("userEdited", m.userEdited).put("archived", m.archived)
        .put("changedAt", m.changedAt).put("isNew", m.isNew)

    /**
     * A missing confidence becomes 0.55, a missing evidenceCount 1 and a missing source "session".
     * The JSON double is narrowed to Float, so a stored 0.55 reads back as 0.55f.
     */
    private fun memoryFrom(o: JSONObject) = MemoryItem(
        id = o.optString("id"), category = o.optString("category"),
        content = o.optString("content"), confidence = o.optDouble("confidence", 0.55).toFloat(),
        evidenceCount = o.optInt("evidenceCount", 1), source = o.optString("source", "session"),
        userEdited = o.optBoolean("userEdited"), archived = o.optBoolean("archived"),
        changedAt = o.optLong("changedAt"), isNew = o.optBoolean("isNew", false),
    )

    private fun caseJson(c: CaseSection) = JSONObject()
        .put("id", c.id).put("title", c.title).put("content", c.content)
        .put("confidence", c.confidence)
        .put("evidence", listJson(c.evidence))
        .put("userEdited", c.userEdited).put("changedAt", c.changedAt).put("isNew", c.isNew)

    /**
     * Uses the same fallbacks as memoryFrom for confidence (0.55) and isNew (false); evidence is a
     * plain string list that defaults to empty.
     */
    private fun caseFrom(o: JSONObject) = CaseSection(
        id = o.optString("id"), title = o.optString("title"), content = o.optString("content"),
        confidence = o.optDouble("confidence", 0.55).toFloat(),
        evidence = o.optJSONArray("evidence")?.let { strings(it) } ?: emptyList(),
        userEdited = o.optBoolean("userEdited"), changedAt = o.optLong("changedAt"),
        isNew = o.optBoolean("isNew", false),
    )

    private fun noteJson(n: JournalNote) = JSONObject()
        .put("id", n.id).put("type", n.type).put("text", n.text)
        .put("mode", n.mode.name).put("createdAt", n.createdAt)

    /**
     * A missing type falls back to "free" and a missing mode to EVALUATE; an unknown mode name
     * throws like the other enums.
     */
    private fun noteFrom(o: JSONObject) = JournalNote(
        id = o.optString("id"), type = o.optString("type", "free"),
        text = o.optString("text"),
        mode = NoteMode.valueOf(o.optString("mode", "EVALUATE")),
        createdAt = o.optLong("createdAt"),
    )

    private fun screeningJson(s: ScreeningResult) = JSONObject()
        .put("id", s.id).put("instrument", s.instrument).put("score", s.score)
        .put("band", s.band).put("comment", s.comment).put("createdAt", s.createdAt)

    /**
     * A missing score reads as 0, which is indistinguishable from a real score of 0.
     */
    private fun screeningFrom(o: JSONObject) = ScreeningResult(
        id = o.optString("id"), instrument = o.optString("instrument"),
        score = o.optInt("score"), band = o.optString("band"),
        comment = o.optString("comment"), createdAt = o.optLong("createdAt"),
    )

    private fun hypothesisJson(h: DiagnosticHypothesis) = JSONObject()
        .put("id", h.id).put("label", h.label).put("confidence", h.confidence)
        .put("supportingSignals", listJson(h.supportingSignals))
        .put("contradictingSignals", listJson(h.contradictingSignals))
        .put("hidden", h.hidden).put("createdAt", h.createdAt)

    /**
     * Hypotheses default to confidence 0.4, lower than the 0.55 used for memory items and case
     * sections, and both signal lists default to empty.
     */
    private fun hypothesisFrom(o: JSONObject) = DiagnosticHypothesis(
        id = o.optString("id"), label = o.optString("label"),
        confidence = o.optDouble("confidence", 0.4).toFloat(),
        supportingSignals = o.optJSONArray("supportingSignals")?.let { strings(it) } ?: emptyList(),
        contradictingSignals = o.optJSONArray("contradictingSignals")?.let { strings(it) } ?: emptyList(),
        hidden = o.optBoolean("hidden"), createdAt = o.optLong("createdAt"),
    )

    private fun doNotStoreJson(e: DoNotStoreEvent) = JSONObject()
        .put("id", e.id).put("abstractLabel", e.abstractLabel)
        .put("semanticHash", e.semanticHash).put("createdAt", e.createdAt)

    /**
     * All four fields are strings or a timestamp, so a missing key yields empty string or 0 and
     * never fails.
     */
    private fun doNotStoreFrom(o: JSONObject) = DoNotStoreEvent(
        id = o.optString("id"), abstractLabel = o.optString("abstractLabel"),
        semanticHash = o.optString("semanticHash"), createdAt = o.optLong("createdAt"),
    )

    /**
     * Writes the strings in list order; strings below reads them back in the same order.
     */
    private fun listJson(items: List<String>) = JSONArray().apply { items.forEach { put(it) } }

    /**
     * Unlike the arr helper in decode, nothing is dropped here: each index yields one entry, so
     * the list length always equals the array length.
     */
    private fun strings(a: JSONArray): List<String> = (0 until a.length()).map { a.optString(it) }
}
