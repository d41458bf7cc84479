/*
 * Sets up the app's Material 3 colour schemes: a light and a dark palette that override the
 * primary, container, background, surface and outline roles. Roles that are not listed keep the
 * Material defaults. MindoraTheme picks one of the two palettes from the system dark-mode setting
 * and wraps the content in MaterialTheme, so components read the colours through
 * MaterialTheme.colorScheme.
 */
package art.dinkel.mindora.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Calm sage and slate tones; every surface keeps dark text (light) or light text (dark).
private val LightColors = lightColorScheme(
    primary = Color(0xFF2F6B5F),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCFE8DF),
    onPrimaryContainer = Color(0xFF0B2A23),
    secondary = Color(0xFF566470),
    tertiary = Color(0xFF7A5A2E),
    background = Color(0xFFF6F7F4),
    onBackground = Color(0xFF1B1F1D),
    surface = Color(0xFFF6F7F4),
    onSurface = Color(0xFF1B1F1D),
    onSurfaceVariant = Color(0xFF46504C),
    surfaceContainerLow = Color(0xFFEFF2EE),
    surfaceContainer = Color(0xFFE9EDE8),
    surfaceContainerHigh = Color(0xFFE2E7E2),
    outlineVariant = Color(0xFFC3CCC7),
)

/**
 * The dark palette fills the same roles as the light one, so the surfaceContainer tone used by
 * cards exists in both modes.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF9ED3C4),
    onPrimary = Color(0xFF00382E),
    primaryContainer = Color(0xFF1F5046),
    onPrimaryContainer = Color(0xFFCFE8DF),
    secondary = Color(0xFFBBC8D3),
    tertiary = Color(0xFFE5C08C),
    background = Color(0xFF121614),
    onBackground = Color(0xFFE1E4E1),
    surface = Color(0xFF121614),
    onSurface = Color(0xFFE1E4E1),
    onSurfaceVariant = Color(0xFFC0C9C4),
    surfaceContainerLow = Color(0xFF1A1F1D),
    surfaceContainer = Color(0xFF1F2421),
    surfaceContainerHigh = Color(0xFF292E2B),
    outlineVariant = Color(0xFF3F4945),
)

/**
 * Call this once around the whole UI; composables outside it fall back to the default
 * MaterialTheme colours.
 */
@Composable
fun MindoraTheme(content: @Composable () -> Unit) {
    // The only input is the system dark-mode flag, which is read again when it changes.
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors, content = content)
}
