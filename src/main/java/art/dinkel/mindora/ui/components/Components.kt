/*
 * Shared Compose building blocks that every screen is assembled from: buttons, chips, labels,
 * cards and the page scaffold. ScreenPage gives each page a scrolling, padded column with a title
 * row and an optional back arrow, and the caller's content is laid out below it with the same
 * spacing. MindoraCard is the one card container; InfoCard draws its title-and-text layout inside
 * it with the surfaceContainer tone. Colours and type come from MaterialTheme, so every block
 * follows whichever scheme MindoraTheme installs.
 */
package art.dinkel.mindora.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Stateless: the caller owns the selection, and tapping only calls onClick. The chip shows as
 * selected only after the caller passes selected = true on the next recomposition.
 */
@Composable
fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

/**
 * Stretches to full width. It stays enabled unless the caller passes enabled = false, which
 * screens use to block empty input.
 */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text(text) }
}

/**
 * The outlined, full-width counterpart to PrimaryButton, used for secondary actions.
 */
@Composable
fun GhostButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(text) }
}

/**
 * The icon has no content description because the title next to it already names it for screen
 * readers. It is tinted with the primary colour.
 */
@Composable
fun IconRow(icon: ImageVector, title: String, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Column {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * A fixed-tone MindoraCard with a bold title and muted body text, for read-only blocks of text.
 */
@Composable
fun InfoCard(title: String, content: String) {
    MindoraCard(tone = MaterialTheme.colorScheme.surfaceContainer) {
        Text(title, fontWeight = FontWeight.SemiBold)
        Text(content, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * tone is passed as the container colour, so callers choose the surface level. The content lambda
 * runs inside a padded Column with 6dp spacing, which is why it has a ColumnScope receiver.
 */
@Composable
fun MindoraCard(tone: Color, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = tone)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/**
 * Small primary-coloured heading that separates groups of content within a page.
 */
@Composable
fun SectionLabel(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
}

/**
 * Muted small text for status lines and hints under controls.
 */
@Composable
fun StatusText(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A scrolling page of the main shell: its title, a back control where there is one, and the content. */
@Composable
fun ScreenPage(title: String, onBack: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the padding is inside the scrolled area and moves
    // with the content instead of staying fixed at the edges.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow appears only when onBack is non-null, which makes top-level tab pages
            // arrow-free. The AutoMirrored icon flips in right-to-left layouts.
            if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück") }
            Text(title, style = MaterialTheme.typography.headlineMedium)
        }
        // Content runs in the same Column as the title row, so it shares the 12dp spacing and
        // scrolls together with the title.
        content()
    }
}
