/*
 * Plain JUnit tests of the app's pure logic, working only on values built in each test: building
 * the first work model, the anamnesis summary, do-not-store filtering, memory merging, session
 * closing, the system prompt and the JSON round trip. No Android context is needed.
 */
package art.dinkel.mindora

import art.dinkel.mindora.data.MindoraJson
import art.dinkel.mindora.domain.AnamnesisAnswer
import art.dinkel.mindora.domain.CaseSection
import art.dinkel.mindora.domain.ChatMessage
import art.dinkel.mindora.domain.CoachMode
import art.dinkel.mindora.domain.DiagnosticHypothesis
import art.dinkel.mindora.domain.JournalNote
import art.dinkel.mindora.domain.MemoryItem
import art.dinkel.mindora.domain.MindoraState
import art.dinkel.mindora.domain.NoteMode
import art.dinkel.mindora.domain.ProviderKind
import art.dinkel.mindora.domain.ScreeningResult
import art.dinkel.mindora.domain.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LogicTest {
    /**
     * Small builders. The question is fixed as "?", since none of these functions is checked on it
     * here.
     */
    private fun answer(section: String, text: String) = AnamnesisAnswer(section = section, question = "?", answer = text)
    private fun user(text: String) = ChatMessage(role = "user", content = text)

    /**
     * "Ressourcen" takes the answer from the section of the same name, giving "• Laufen". "Offene
     * Hypothesen" has no matching section, so it gets the first two answers as bullets. With no
     * answers, all 9 sections get the placeholder text.
     */
    @Test fun initialCaseTakesEvidenceBySectionWordsElseTheFirstTwoAnswersElseThePlaceholder() {
        val answers = listOf(answer("Aktueller Anlass", "Stress"), answer("Ressourcen", "Laufen"), answer("Ziele", "Ruhiger werden"))
        val case = buildInitialCase(answers).associateBy { it.title }
        assertEquals("• Laufen", case.getValue("Ressourcen").content)
        assertEquals(listOf("Ziele"), case.getValue("Ziele").evidence)
        assertEquals("• Stress\n• Laufen", case.getValue("Offene Hypothesen").content)
        val empty = buildInitialCase(emptyList())
        assertEquals(9, empty.size)
        assertTrue(empty.all { it.content == "Noch offen – wird in Gesprächen verfeinert." })
    }

    /**
     * The summary shows only Anlass and Richtung when the key sections exist, so "Lebenslage" is
     * left out. Otherwise it shows the first four "section: answer" pairs, separated by blank
     * lines, so S5 is dropped.
     */
    @Test fun anamnesisSummaryNamesTheKeySectionsElseTheFirstFourAnswers() {
        assertEquals("Noch keine Antworten vorhanden.", anamnesisSummary(emptyList()))
        assertEquals("Anlass: Stress\n\nRichtung: Ruhe", anamnesisSummary(listOf(answer("Aktueller Anlass", "Stress"), answer("Lebenslage", "Job"), answer("Ziele", "Ruhe"))))
        val others = (1..5).map { answer("S$it", "A$it") }
        assertEquals("S1: A1\n\nS2: A2\n\nS3: A3\n\nS4: A4", anamnesisSummary(others))
    }

    /**
     * Memory is expected to hold only "zwei", "drei" and "vier": the assistant message, "eins" and
     * the do-not-store message are absent. That message's event hash is "bittenichtspeichern", its
     * text lowercased with spaces and "!" removed.
     */
    @Test fun doNotStoreMessagesNeverBecomeMemoryButLeaveAnEvent() {
        val messages = listOf(user("eins"), user("zwei"), ChatMessage(role = "assistant", content = "Antwort"), user("drei"), user("Bitte NICHT speichern!"), user("vier"))
        assertEquals(listOf("zwei", "drei", "vier"), extractMemory(messages).map { it.content })
        val events = doNotStoreEvents(messages)
        assertEquals(listOf("bittenichtspeichern"), events.map { it.semanticHash })
        assertEquals("wiederkehrend ausgeschlossener Inhalt", events.single().abstractLabel)
    }

    /**
     * Matching uses the category and the first 40 characters, ignoring case: the uppercased
     * 40-character prefix with extra text still counts as the same item. Confidence goes from 0.63
     * at two pieces of evidence to 0.71 at three. An item at 0.9 is capped at 0.95. Items the user
     * edited are returned unchanged, and a different category makes a second item.
     */
    @Test fun mergeCountsEvidenceByCategoryAndFirst40CharsLeavesEditedItemsAndKeepsCounting() {
        val text = "Ich schlafe schlecht, seit der neue Job angefangen hat"
        val first = mergeMemory(emptyList(), listOf(MemoryItem(category = "Gespräch", content = text)))
        val second = mergeMemory(first, listOf(MemoryItem(category = "Gespräch", content = text.uppercase().take(40) + " und so weiter")))
        assertEquals(2, second.single().evidenceCount)
        assertEquals(0.63f, second.single().confidence, 0.001f)
        assertFalse(second.single().userEdited)
        val third = mergeMemory(second, listOf(MemoryItem(category = "Gespräch", content = text)))
        assertEquals(3, third.single().evidenceCount)
        assertEquals(0.71f, third.single().confidence, 0.001f)
        val capped = mergeMemory(listOf(MemoryItem(category = "Gespräch", content = text, confidence = 0.9f)), first)
        assertEquals(0.95f, capped.single().confidence, 0.001f)
        val edited = listOf(first.single().copy(userEdited = true))
        assertEquals(edited, mergeMemory(edited, first))
        assertEquals(2, mergeMemory(first, listOf(MemoryItem(category = "Anamnese", content = text))).size)
    }

    /**
     * The title is the first user message, skipping the assistant greeting. The open threads are
     * the last two user messages. The summary joins all contents with spaces, and an empty session
     * is titled "Gespräch".
     */
    @Test fun closeSessionTitlesByTheFirstUserMessageAndKeepsTheLastTwoAsOpenThreads() {
        val messages = listOf(ChatMessage(role = "assistant", content = "Hallo"), user("Mein Thema"), user("zwei"), user("drei"))
        val session = closeSession(messages, CoachMode.ACT)
        assertEquals("Mein Thema", session.title)
        assertEquals(CoachMode.ACT, session.mode)
        assertEquals(listOf("zwei", "drei"), session.openThreads)
        assertEquals("Hallo Mein Thema zwei drei", session.summary)
        assertNotNull(session.closedAt)
        assertEquals("Gespräch", closeSession(emptyList(), CoachMode.UNDERSTAND).title)
    }

    /**
     * From seven sections, only T1 to T6 reach the prompt, together with the mode's enum name. In
     * private mode no section is used, and the prompt ends by saying not to use the work model.
     */
    @Test fun systemPromptUsesTheFirstSixCaseSectionsExceptInPrivate() {
        val state = MindoraState(caseSections = (1..7).map { CaseSection(title = "T$it", content = "C$it") })
        val open = buildSystemPrompt(state, CoachMode.STABILIZE, privateMode = false)
        assertTrue(open.contains("Modus: STABILIZE") && open.contains("T6: C6") && !open.contains("T7"))
        val private = buildSystemPrompt(state, CoachMode.STABILIZE, privateMode = true)
        assertTrue(private.endsWith("Arbeitsmodell: nicht verwenden.") && !private.contains("T1"))
    }

    @Test fun jsonRoundTripsAFullStateAndDecodesMissingFieldsToDefaults() {
        val messages = listOf(user("Hallo"), ChatMessage(role = "assistant", content = "Hi"))
        val state = MindoraState(
            settings = Settings(acceptedTrustAt = 5L, anamnesisComplete = true, provider = art.dinkel.mindora.domain.ProviderConfig(ProviderKind.GROQ, "llama", "gsk_…abcd", true)),
            anamnesis = listOf(answer("Ziele", "Ruhe")),
            sessions = listOf(closeSession(messages, CoachMode.STABILIZE)),
            memory = mergeMemory(extractMemory(messages), extractMemory(messages)),
            caseSections = buildInitialCase(listOf(answer("Ziele", "Ruhe"))),
            notes = listOf(JournalNote(text = "Notiz", mode = NoteMode.PRIVATE)),
            screenings = listOf(ScreeningResult(instrument = "PHQ-9", score = 7, band = "mild", comment = "ok")),
            hypotheses = listOf(DiagnosticHypothesis(label = "H", confidence = 0.4f, supportingSignals = listOf("a"), contradictingSignals = listOf("b"))),
            doNotStoreEvents = doNotStoreEvents(listOf(user("nicht speichern"))),
        )
        // Every field filled in must come back equal after encode and decode.
        assertEquals(state, MindoraJson.decode(MindoraJson.encode(state)))
        // An empty object must decode to the default MindoraState.
        assertEquals(MindoraState(), MindoraJson.decode("{}"))
        val item = MindoraJson.decode("""{"memory":[{"content":"x"}]}""").memory.single()
        // Missing item fields decode to fixed fallbacks (id "", category "", changedAt 0, isNew
        // false), not to a new UUID or the current time.
        assertEquals(MemoryItem(id = "", category = "", content = "x", changedAt = 0L, isNew = false), item)
    }
}
