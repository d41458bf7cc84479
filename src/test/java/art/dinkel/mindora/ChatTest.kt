/*
 * Robolectric UI tests of the chat flow. Each test stores a state, and optionally a provider key,
 * in the vault and then launches MainActivity with launchWith. The tests drive the Compose tree by
 * text, role and content description, and then check the visible replies, the stored vault state
 * or the last request the local provider server received. The server's URL reaches the app through
 * the "mindora.providerHost" system property, which is set when the test class is constructed and
 * so before any launch. A test that starts without a key, or after closing the server, exercises
 * the offline replies.
 */
package art.dinkel.mindora

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import art.dinkel.mindora.domain.ChatMessage
import art.dinkel.mindora.domain.CoachMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ProviderStandIn

/**
 * Runs on the JVM under Robolectric, so the Keystore-backed vault and the activity work without a
 * device.
 */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * This is an empty compose rule because ActivityScenario launches the activity; the rule only
     * finds and drives its nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The server is built with TEST_KEY, and its URL is published before any test launches the
     * app.
     */
    private val server = ProviderStandIn(TEST_KEY).also { System.setProperty("mindora.providerHost", it.url) }
    /**
     * The expected opening of the risk text, matched as a substring in the risk tests.
     */
    private val risk = "Wenn du gerade unmittelbar in Gefahr bist"

    /**
     * Closes the server after every test; closing it again after a test already closed it is
     * tolerated.
     */
    @After fun stop() = server.close()

    /**
     * Launches with the given state and key, then switches to the "Gespräch" tab. Callers wrap the
     * returned scenario in use so the activity is closed.
     */
    private fun openChat(key: String? = TEST_KEY, state: art.dinkel.mindora.domain.MindoraState = onboardedState()) =
        launchWith(state, key).also { rule.tab("Gespräch").performClick() }

    /**
     * Relies on the chat page having exactly one node with a set-text action. A second text field
     * would make onNode fail.
     */
    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Senden").performClick()
    }

    /**
     * With no key stored, the app must not call the provider. The reply is expected to be the
     * offline text for the chosen Stabilisieren mode, with the risk text still shown.
     */
    @Test fun withoutATestedProviderTheReplyIsTheOfflineOneOfTheModeWithTheRiskText() {
        openChat(key = null).use {
            rule.onNodeWithText("Stabilisieren").performClick()
            send("Ich denke an Suizid")
            rule.waitForText("Okay. Erst Stabilisierung", substring = true)
            rule.onNodeWithText(risk, substring = true).assertExists()
        }
    }

    @Test fun theTestedProviderAnswersTheMessageAndTheRiskTextReachesTheUser() {
        openChat().use {
            send("Ich will mich umbringen")
            // The server echoes the model id and the user's text, so this line proves the message
            // really went out with the selected model.
            rule.waitForText("[openai/gpt-4o-mini] Du schreibst: „Ich will mich umbringen“", substring = true)
            rule.onNodeWithText(risk, substring = true).assertExists()
            // Message 0 is the system prompt. onboardedState has no case sections, so the prompt
            // is expected to end with an empty "Arbeitsmodell: ".
            assertTrue(server.lastRequest!!.getJSONArray("messages").getJSONObject(0).getString("content").endsWith("Arbeitsmodell: "))
        }
    }

    @Test fun withTheProviderDownTheOfflineReplyCarriesTheProviderNote() {
        // Closing the server before launch makes the provider unreachable. The offline reply is
        // then expected to carry a note naming that failure.
        server.close()
        openChat().use {
            send("Hallo")
            rule.waitForText("Ich höre: Hallo.", substring = true)
            rule.onNodeWithText("(Hinweis: Provider nicht erreichbar:", substring = true).assertExists()
        }
    }

    /**
     * Without a key the reply comes from the offline path. After "Abschließen", the vault must
     * hold one session titled by the message, that message as the only memory item, and a new last
     * work-model section.
     */
    @Test fun finishingStoresTheSessionMergesMemoryAndExtendsTheWorkModel() {
        openChat(key = null).use {
            send("Mein Job raubt mir den Schlaf")
            rule.waitForText("Ich höre:", substring = true)
            rule.onNodeWithText("Abschließen").performClick()
            rule.onNodeWithText("Ich habe mein Arbeitsmodell aktualisiert – unter „Ich“ sichtbar.").assertExists()
            val stored = vault().load()
            assertEquals("Mein Job raubt mir den Schlaf", stored.sessions.single().title)
            assertEquals(listOf("Mein Job raubt mir den Schlaf"), stored.memory.map { it.content })
            assertEquals("Neue Session-Erkenntnis", stored.caseSections.last().title)
        }
    }

    @Test fun aPrivateSessionStoresNothingAndSaysSo() {
        openChat(key = null).use {
            // The only toggleable node on the page is taken to be the private-session switch.
            rule.onNode(isToggleable()).performClick()
            rule.onNodeWithText("Nichts aus dieser Session wird gespeichert.").assertExists()
            send("Nur für mich")
            rule.waitForText("Ich höre:", substring = true)
            rule.onNodeWithText("Abschließen").performClick()
            rule.onNodeWithText("Private Session beendet. Es wurde nichts gespeichert.").assertExists()
            // A private session must leave the stored state exactly as it was launched.
            assertEquals(onboardedState(), vault().load())
        }
    }

    /**
     * Each message contains "nicht speichern", and the suffix $it keeps the three texts apart.
     * After finishing, a rule suggestion is expected and memory stays empty.
     */
    @Test fun threeDoNotStoreMessagesBringTheRuleSuggestion() {
        openChat(key = null).use {
            repeat(3) {
                send("Das bitte nicht speichern $it")
                rule.waitForText("Ich höre: Das bitte nicht speichern $it.", substring = true)
            }
            rule.onNodeWithText("Abschließen").performClick()
            rule.onNodeWithText("Ähnliche Inhalte wurden mehrfach ausgeschlossen", substring = true).assertExists()
            assertTrue(vault().load().memory.isEmpty())
        }
    }

    @Test fun homeLeadsToTheChatItNamesAndToTheExercises() {
        // The earlier session is built with closeSession and stored, so Home has a last session to
        // offer.
        val last = closeSession(listOf(ChatMessage(role = "user", content = "Altes Thema")), CoachMode.UNDERSTAND)
        launchWith(onboardedState().copy(sessions = listOf(last))).use {
            // performScrollTo is needed because the button can sit below the visible part of the
            // scrolling page.
            rule.onNodeWithText("Letzte Session fortsetzen").performScrollTo().performClick()
            rule.onNodeWithText("Altes Thema").assertExists()
            send("Weiter")
            rule.waitForText("Du schreibst: „Weiter“", substring = true)
            // Message 1, right after the system prompt, is the old session's message. Continuing a
            // stored session therefore resends its history.
            assertEquals("Altes Thema", server.lastRequest!!.getJSONArray("messages").getJSONObject(1).getString("content"))
            rule.tab("Raum").performClick()
            // After switching tabs, "Gespräch fortsetzen" must bring back the same conversation,
            // including the last reply.
            rule.onNodeWithText("Gespräch fortsetzen").performClick()
            rule.onNodeWithText("Du schreibst: „Weiter“", substring = true).assertExists()
            rule.tab("Raum").performClick()
            // "Neues Gespräch beginnen" must show the empty-chat prompt instead of the earlier
            // messages.
            rule.onNodeWithText("Neues Gespräch beginnen").performClick()
            rule.onNodeWithText("Schreib einfach, was dich gerade beschäftigt.").assertExists()
            rule.tab("Raum").performClick()
            rule.onNodeWithText("Übungen").performScrollTo().performClick()
            rule.onNodeWithText("Länger ausatmen").assertExists()
        }
    }
}
