/*
 * Hosts the app's Compose UI. The activity sets MindoraApp as its content, which loads the stored
 * MindoraState from an EncryptedMindoraVault once and picks a starting screen from the onboarding
 * flags. It then hands the state, the screen and the chat holder to MindoraAppContent. Changes
 * passed through update are applied to the in-memory state first and then saved to the vault.
 * MainShell draws the four-tab bottom bar, maps sub-pages onto the More tab, routes back presses
 * and renders the body for the current Screen, passing onState down so child screens can persist
 * their changes.
 */
package art.dinkel.mindora

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.SelfImprovement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import art.dinkel.mindora.data.EncryptedMindoraVault
import art.dinkel.mindora.domain.MindoraState
import art.dinkel.mindora.ui.chat.ChatScreen
import art.dinkel.mindora.ui.chat.ChatUiState
import art.dinkel.mindora.ui.home.HomeScreen
import art.dinkel.mindora.ui.more.ExportScreen
import art.dinkel.mindora.ui.more.InterventionsScreen
import art.dinkel.mindora.ui.more.MoreScreen
import art.dinkel.mindora.ui.more.SearchScreen
import art.dinkel.mindora.ui.more.SettingsScreen
import art.dinkel.mindora.ui.self.SelfScreen
import art.dinkel.mindora.ui.theme.MindoraTheme

/**
 * These are the screens reached from the More tab; MainShell checks membership here so that back
 * from any of them returns to More rather than Home.
 */
private val subPages = setOf(Screen.SETTINGS, Screen.SEARCH, Screen.EXPORT, Screen.INTERVENTIONS)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MindoraApp() }
    }
}

@Composable
fun MindoraApp() {
    val context = LocalContext.current
    // remember keeps one vault across recompositions, and the load on the next line runs only on
    // first composition, so later recompositions never reread storage.
    val vault = remember { EncryptedMindoraVault(context) }
    val mindoraState = remember { mutableStateOf(vault.load()) }
    // Delegates to the same MutableState object that is passed to MindoraAppContent, so
    // assignments in update are visible there and trigger recomposition.
    var state by mindoraState
    // Start at the first onboarding step that has not been completed yet.
    val screenState = remember {
        mutableStateOf(
            when {
                state.settings.acceptedTrustAt == 0L -> Screen.TRUST
                // Checks run top to bottom: a user who accepted trust but whose provider test has
                // not passed starts at SETUP, even if anamnesis is already complete.
                !state.settings.provider.testPassed -> Screen.SETUP
                !state.settings.anamnesisComplete -> Screen.ANAMNESIS
                else -> Screen.HOME
            },
        )
    }
    // Chat UI state is held at this level rather than inside ChatScreen, so it is not created anew
    // when the user switches tabs.
    val chatState = remember { ChatUiState() }

    // Assigns first so the UI updates, then persists the same object, keeping memory and vault in
    // step.
    fun update(next: MindoraState) {
        state = next
        vault.save(next)
    }

    MindoraTheme {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            color = MaterialTheme.colorScheme.background,
        ) {
            // ::update is handed down as the write path for state changes, so screens that use it
            // persist as well as update the UI.
            MindoraAppContent(vault, ::update, mindoraState, screenState, chatState)
        }
    }
}

@Composable
fun MainShell(
    screen: Screen,
    navigate: (Screen) -> Unit,
    state: MindoraState,
    vault: EncryptedMindoraVault,
    chat: ChatUiState,
    onState: (MindoraState) -> Unit,
) {
    val tabs = listOf(
        TabSpec(Screen.HOME, Icons.Outlined.SelfImprovement, "Raum"),
        TabSpec(Screen.CHAT, Icons.Outlined.Forum, "Gespräch"),
        TabSpec(Screen.SELF, Icons.Outlined.Psychology, "Ich"),
        TabSpec(Screen.MORE, Icons.Outlined.MoreHoriz, "Mehr"),
    )
    // Sub-pages such as SETTINGS highlight the More tab, and so does any other screen that is not
    // one of the four tabs.
    val activeTab = when (screen) {
        Screen.HOME, Screen.CHAT, Screen.SELF, Screen.MORE -> screen
        else -> Screen.MORE
    }

    // Sub-pages of the More tab go back there; every other screen goes back home.
    BackHandler(enabled = screen != Screen.HOME) {
        navigate(if (screen in subPages) Screen.MORE else Screen.HOME)
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
                MainShellTabs(tabs, activeTab, navigate)
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Box(modifier = Modifier.padding(pad)) {
            // Screens not listed below, such as TRUST, SETUP and ANAMNESIS, leave the content area
            // empty under the tab bar.
            when (screen) {
                Screen.HOME ->
                    HomeScreen(
                        state = state,
                        hasMessages = chat.messages.isNotEmpty(),
                        onContinue = { navigate(Screen.CHAT) },
                        onStartFresh = {
                            chat.startNew(continuePrevious = false)
                            navigate(Screen.CHAT)
                        },
                        onContinueLast = {
                            chat.startNew(continuePrevious = true, state.sessions.lastOrNull()?.messages.orEmpty())
                            navigate(Screen.CHAT)
                        },
                        onOpenMemory = { navigate(Screen.SELF) },
                        onOpenInterventions = { navigate(Screen.INTERVENTIONS) },
                    )
                // The chat screen receives the vault and onState so the results of a conversation
                // can be stored through update.
                Screen.CHAT -> ChatScreen(state, vault, chat, onState)
                Screen.SELF -> SelfScreen(state, onState)
                Screen.MORE ->
                    MoreScreen(
                        openSettings = { navigate(Screen.SETTINGS) },
                        openSearch = { navigate(Screen.SEARCH) },
                        openExport = { navigate(Screen.EXPORT) },
                        openInterventions = { navigate(Screen.INTERVENTIONS) },
                    )
                // The trailing lambdas on these sub-pages are their back actions, each returning
                // to More.
                Screen.SETTINGS ->
                    SettingsScreen(state, vault, onState) { navigate(Screen.MORE) }
                Screen.SEARCH ->
                    SearchScreen(state) { navigate(Screen.MORE) }
                Screen.EXPORT ->
                    ExportScreen(state, vault, onState) { navigate(Screen.MORE) }
                Screen.INTERVENTIONS ->
                    InterventionsScreen { navigate(Screen.MORE) }
                else -> Unit
            }
        }
    }
}
