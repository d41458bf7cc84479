package art.dinkel.mindora

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import art.dinkel.mindora.data.MindoraJson
import art.dinkel.mindora.domain.ChatMessage
import art.dinkel.mindora.domain.CoachMode
import art.dinkel.mindora.domain.DiagnosticStyle
import art.dinkel.mindora.domain.JournalNote
import art.dinkel.mindora.domain.MemoryItem
import art.dinkel.mindora.domain.MindoraState
import art.dinkel.mindora.domain.ProviderConfig
import art.dinkel.mindora.domain.ProviderKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ProviderStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MoreTest {
    /**
     * An empty rule starts no activity, so each test launches the app itself and closes it when
     * its use block ends.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Goes through the "Mehr" tab first because the page entries are reached from there;
     * onNodeWithText fails if a page label matches no node or several.
     */
    private fun open(page: String) {
        rule.tab("Mehr").performClick()
        rule.onNodeWithText(page).performClick()
    }

    @Test fun aChosenDiagnosticStyleIsKeptAndReachesTheSystemPrompt() {
        ProviderStandIn(TEST_KEY).use { server ->
            System.setProperty("mindora.providerHost", server.url)
            launchWith(onboardedState()).use {
                open("Einstellungen")
                rule.onNodeWithText("Direkt").performClick()
                // The choice is expected to be stored at click time, before any message is sent.
                assertEquals(DiagnosticStyle.DIRECT, vault().load().settings.diagnosticStyle)
                rule.tab("Gespräch").performClick()
                rule.onNode(hasSetTextAction()).performTextInput("Hallo")
                rule.onNodeWithContentDescription("Senden").performClick()
                rule.waitForText("Du schreibst: „Hallo“", substring = true)
                // Message 0 of the captured request is checked for the style line, so the chosen
                // style must appear in the first message the app sends.
                assertTrue(server.lastRequest!!.getJSONArray("messages").getJSONObject(0).getString("content").contains("Diagnose-Stil: DIRECT"))
            }
        }
    }

    @Test fun keyDeletionAndAProviderChangeResetTheProviderConfig() {
        launchWith(onboardedState()).use {
            open("Einstellungen")
            // The stored key appears only as a shortened preview.
            rule.onNodeWithText("Key: sk-o…6789").assertExists()
            rule.onNodeWithText("Key löschen").performScrollTo().performClick()
            // A deleted key reads back as an empty string, not null.
            assertEquals("", vault().readProviderKey("OPENROUTER"))
            // After deletion the config equals the default with only the selected model set, so
            // the key preview and the test result are cleared.
            assertEquals(ProviderConfig(selectedModel = "openai/gpt-4o-mini"), vault().load().settings.provider)
            // onNode needs exactly one editable field on the page; a second one would make it
            // fail.
            rule.onNode(hasSetTextAction()).performTextReplacement("openai/gpt-4.1")
            rule.onNodeWithText("Modell übernehmen").performScrollTo().performClick()
            assertEquals("openai/gpt-4.1", vault().load().settings.provider.selectedModel)
            rule.onNodeWithText("Groq").performScrollTo().performClick()
            // Switching to Groq gives a plain default config for that provider and drops the model
            // chosen just before.
            assertEquals(ProviderConfig(provider = ProviderKind.GROQ), vault().load().settings.provider)
        }
    }

    @Test fun searchFindsSessionsMemoryAndNotesAndSaysWhenNothingMatches() {
        val session = closeSession(listOf(ChatMessage(role = "user", content = "Streit mit Anna")), CoachMode.UNDERSTAND)
        val state = onboardedState().copy(sessions = listOf(session), memory = listOf(MemoryItem(category = "Gespräch", content = "Anna ist meine Schwester")), notes = listOf(JournalNote(text = "anna rief an")))
        launchWith(state).use {
            open("Suche")
            // The query is upper case while the seeded texts use "Anna" and "anna", so all three
            // hits prove the search ignores case.
            rule.onNode(hasSetTextAction()).performTextInput("ANNA")
            // Sessions are listed with a "Session: " prefix in front of their text; memory items
            // and notes show their text as is.
            listOf("Session: Streit mit Anna", "Anna ist meine Schwester", "anna rief an").forEach { rule.onNodeWithText(it).performScrollTo().assertExists() }
            // Replacement clears "ANNA" first; performTextInput would append to it.
            rule.onNode(hasSetTextAction()).performTextReplacement("Urlaub")
            rule.onNodeWithText("Nichts gefunden.").assertExists()
        }
    }

    @Test fun theExportDecodesToTheStateAndDeleteAllLeavesNothing() {
        val state = onboardedState().copy(memory = listOf(MemoryItem(category = "Gespräch", content = "Schlaf")))
        launchWith(state).use {
            open("Export & Löschen")
            // Memory items appear in the report under a "Selbstbericht/Memory: " label.
            rule.onNodeWithText("Selbstbericht/Memory: Schlaf", substring = true).assertExists()
            rule.onNodeWithText("Als JSON exportieren").performScrollTo().performClick()
            // The export path is read back from the status text, which must hold exactly one Text
            // entry; removePrefix leaves the bare file path.
            val shown = rule.onNodeWithText("Exportiert nach ", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
            // Decoding the written file must give back the seeded state unchanged.
            assertEquals(state, MindoraJson.decode(File(shown.removePrefix("Exportiert nach ")).readText()))
            rule.onNodeWithText("Alle Daten löschen").performScrollTo().performClick()
            // Delete-all must leave the default state and no stored OpenRouter key.
            assertEquals(MindoraState(), vault().load())
            assertEquals("", vault().readProviderKey("OPENROUTER"))
        }
    }

    @Test fun moreOpensEachPageAndBackReturnsToMore() {
        launchWith(onboardedState()).use {
            // Each pair is a page label and a text expected on that page.
            listOf("Einstellungen" to "Diagnose-Stil", "Suche" to "Suchbegriff", "Export & Löschen" to "Bericht", "Übungen" to "Füße spüren").forEach { (page, content) ->
                open(page)
                rule.onNodeWithText(content).assertExists()
                rule.onNodeWithContentDescription("Zurück").performClick()
                // Seeing "Einstellungen" again shows that back returned to the "Mehr" list.
                rule.onNodeWithText("Einstellungen").assertExists()
            }
        }
    }
}
