/*
 * Checks which screen MainActivity opens for a given stored state: trust for fresh data, home with
 * four tabs once onboarded, setup when trust is accepted but no provider is tested, and the
 * anamnesis questions when it is unfinished. Two tests close their first scenario and launch
 * MainActivity again. This shows that accepting trust or finishing the anamnesis is kept and the
 * step is not asked again.
 */
package art.dinkel.mindora

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import art.dinkel.mindora.domain.MindoraState
import art.dinkel.mindora.domain.Settings
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun freshDataShowsTrustAndAcceptingItLeadsToSetupOnTheNextStart() {
        vault()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Ein ruhiger Raum", substring = true).assertExists()
            // Accepting trust leads straight to provider setup.
            rule.onNodeWithText("Ich verstehe – weiter").performScrollTo().performClick()
            rule.onNodeWithText("Verbinde dein Modell.").assertExists()
        }
        // The second launch must skip the trust screen.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Verbinde dein Modell.").assertExists()
        }
    }

    @Test fun onboardedDataOpensHomeWithTabsThatSwitchTheScreen() {
        launchWith(onboardedState()).use {
            rule.onNodeWithText("Dein Raum").assertExists()
            // Home shows four tabs, and "Raum" is selected at start.
            listOf("Raum", "Gespräch", "Ich", "Mehr").forEach { rule.tab(it).assertExists() }
            rule.tab("Raum").assertIsSelected()
            rule.tab("Gespräch").performClick()
            // This hint text identifies the chat screen.
            rule.onNodeWithText("Memory-Update nach Abschluss der Session.").assertExists()
            rule.tab("Gespräch").assertIsSelected()
        }
    }

    @Test fun trustWithoutTestedProviderOpensSetup() {
        // The anamnesis is marked complete, yet the untested provider still sends the app to
        // setup.
        launchWith(MindoraState(settings = Settings(acceptedTrustAt = 1L, anamnesisComplete = true)), key = null).use {
            rule.onNodeWithText("Verbinde dein Modell.").assertExists()
        }
    }

    @Test fun aFinishedAnamnesisShowsTheWorkModelAndIsNotAskedAgain() {
        // The onboarded state with the anamnesis reset opens the questionnaire.
        launchWith(onboardedState().copy(settings = onboardedState().settings.copy(anamnesisComplete = false))).use {
            // Only the section name of each question pair is used, to write an answer that can be
            // recognized in the work model.
            anamnesisQuestions.forEach { (section, _) ->
                rule.onNode(hasSetTextAction()).performTextInput("Antwort zu $section")
                rule.onNodeWithText("Weiter").performScrollTo().performClick()
            }
            rule.onNodeWithText("Arbeitsmodell erstellen").performScrollTo().performClick()
            // Each answer is listed as a bullet; a section named "Aktueller Anlass" must be among
            // the questions.
            rule.onNodeWithText("• Antwort zu Aktueller Anlass").assertExists()
        }
        // A new launch opens home, so the finished anamnesis was kept.
        ActivityScenario.launch(MainActivity::class.java).use { rule.onNodeWithText("Dein Raum").assertExists() }
    }
}
