package art.dinkel.mindora

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ProviderStandIn

/**
 * The start under Robolectric, outside the normal test run (README): installs the stand-ins, points
 * the providers at the local stand-in server, launches MainActivity and prints its first screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        ProviderStandIn(TEST_KEY).use { server ->
            System.setProperty("mindora.providerHost", server.url)
            println("Provider stand-in at ${server.url}, key $TEST_KEY")
            vault()
            ActivityScenario.launch(MainActivity::class.java).use {
                println("== Mindora: first screen ==")
                printTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            }
        }
    }
}

/** Prints each text, field and icon label of the screen, top to bottom. */
fun printTexts(node: SemanticsNode) {
    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
    node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[Feld] $it") }
    node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
    node.children.forEach { printTexts(it) }
}
