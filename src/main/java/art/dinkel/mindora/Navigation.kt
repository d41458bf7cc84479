package art.dinkel.mindora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** Every screen of the app: the onboarding steps, the four tabs and the More sub-pages. */
enum class Screen { TRUST, SETUP, ANAMNESIS, ANAMNESIS_SUMMARY, HOME, CHAT, SELF, MORE, SETTINGS, SEARCH, EXPORT, INTERVENTIONS }

/** One tab of the bottom bar. */
data class TabSpec(val screen: Screen, val icon: ImageVector, val label: String)

/** One NavigationBarItem a tab, selected when its screen is the active tab. */
@Composable
fun RowScope.MainShellTabs(tabs: List<TabSpec>, activeTab: Screen, navigate: (Screen) -> Unit) {
    tabs.forEach { tab ->
        NavigationBarItem(
            selected = tab.screen == activeTab,
            onClick = { navigate(tab.screen) },
            icon = { Icon(tab.icon, contentDescription = null) },
            label = { Text(tab.label) },
        )
    }
}
