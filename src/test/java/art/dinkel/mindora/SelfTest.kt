/*
 * Tests the "Ich" tab: editing a memory item, deleting a case section and saving a private note,
 * each checked through a fresh vault() load. Every test launches with key = null. The edit test
 * then sends a chat message and finishes the session, to show that a later memory merge keeps the
 * user's wording. The deletion test closes its first scenario and launches MainActivity again to
 * see that the section stays gone.
 */
package art.dinkel.mindora

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import art.dinkel.mindora.domain.CaseSection
import art.dinkel.mindora.domain.MemoryItem
import art.dinkel.mindora.domain.NoteMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelfTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun anEditedMemoryItemIsMarkedAndLaterMergesLeaveIt() {
        val edited = "Schlafe schlecht wegen Lärm"
        launchWith(onboardedState().copy(memory = listOf(MemoryItem(category = "Gespräch", content = "Schlafe schlecht"))), key = null).use {
            rule.tab("Ich").performClick()
            rule.onNodeWithText("Bearbeiten").performClick()
            // hasText alone would also match the item's display text; adding hasSetTextAction
            // picks the edit field.
            rule.onNode(hasText("Schlafe schlecht") and hasSetTextAction()).performTextReplacement(edited)
            rule.onNodeWithText("Speichern").performClick()
            rule.onNodeWithText(edited).assertExists()
            rule.tab("Gespräch").performClick()
            // The message repeats the edited wording, so the merge when the session closes meets
            // an item with the same content.
            rule.onNode(hasSetTextAction()).performTextInput(edited)
            rule.onNodeWithContentDescription("Senden").performClick()
            // The reply is awaited before the session is finished.
            rule.waitForText("Ich höre:", substring = true)
            // Finishing the session runs the memory merge whose result is checked below.
            rule.onNodeWithText("Abschließen").performClick()
            // single() fails if the merge added a second item instead of leaving the edited one
            // alone.
            val item = vault().load().memory.single()
            assertEquals(edited, item.content)
            // The edit flag must survive the merge, and the evidence count must stay at 1.
            assertTrue(item.userEdited)
            assertEquals(1, item.evidenceCount)
        }
    }

    @Test fun aDeletedCaseSectionStaysGoneAfterARestart() {
        val sections = listOf(CaseSection(title = "Zentrale Themen", content = "Arbeit"), CaseSection(title = "Ressourcen", content = "Laufen"))
        launchWith(onboardedState().copy(caseSections = sections), key = null).use {
            rule.tab("Ich").performClick()
            // The first "Löschen" button is expected to belong to "Zentrale Themen", the first
            // seeded section, as the checks below assume.
            rule.onAllNodesWithText("Löschen")[0].performClick()
        }
        // The first scenario is closed at this point, so the checks run against a new launch of
        // MainActivity.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.tab("Ich").performClick()
            rule.onNodeWithText("Ressourcen").assertExists()
            rule.onNodeWithText("Zentrale Themen").assertDoesNotExist()
        }
    }

    @Test fun aPrivateNoteIsListedAndABlankOneIsNotAdded() {
        launchWith(onboardedState(), key = null).use {
            rule.tab("Ich").performClick()
            // The field is found by its "Notiz" label; it is given only spaces, and the save
            // button must stay disabled for that input.
            rule.onNodeWithText("Notiz").performScrollTo().performTextInput("   ")
            rule.onNodeWithText("Notiz speichern").performScrollTo().assertIsNotEnabled()
            // Replacement overwrites the spaces, so the note holds exactly the new text.
            rule.onNode(hasText("Notiz") and hasSetTextAction()).performTextReplacement("Nur für mich")
            rule.onNodeWithText("Privat").performScrollTo().performClick()
            rule.onNodeWithText("Notiz speichern").performScrollTo().performClick()
            rule.onNodeWithText("Nur für mich").performScrollTo().assertExists()
            // single() also proves the blank attempt stored nothing.
            assertEquals(NoteMode.PRIVATE, vault().load().notes.single().mode)
        }
    }
}
