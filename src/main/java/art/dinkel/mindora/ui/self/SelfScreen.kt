/*
 * The "Ich" tab shows what the app keeps about the user: work-model sections and memory items as
 * editable cards, a summary of the anamnesis, and journal notes with a form to add one. Each edit,
 * delete or new note builds a new MindoraState and passes it to onState. List changes keep every
 * other entry as it is and are matched by id. Drafts are kept locally: one for the note form, and
 * one per card inside EditableEntry.
 */
package art.dinkel.mindora.ui.self

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import art.dinkel.mindora.anamnesisSummary
import art.dinkel.mindora.domain.JournalNote
import art.dinkel.mindora.domain.MindoraState
import art.dinkel.mindora.domain.NoteMode
import art.dinkel.mindora.label
import art.dinkel.mindora.ui.components.ChoiceChip
import art.dinkel.mindora.ui.components.InfoCard
import art.dinkel.mindora.ui.components.MindoraCard
import art.dinkel.mindora.ui.components.PrimaryButton
import art.dinkel.mindora.ui.components.ScreenPage
import art.dinkel.mindora.ui.components.SectionLabel

/** The "Ich" tab: all that the app keeps about the user, to see, edit and delete. */
@Composable
fun SelfScreen(state: MindoraState, onState: (MindoraState) -> Unit) {
    // The note draft and its mode are local. The mode starts at EVALUATE and stays as chosen after
    // a save.
    var note by remember { mutableStateOf("") }
    var noteMode by remember { mutableStateOf(NoteMode.EVALUATE) }
    ScreenPage("Ich") {
        SectionLabel("Arbeitsmodell")
        // key(section.id) ties each card's remembered draft to its id. Without it, deleting one
        // section would pass an open draft to the card that moves up into its place.
        state.caseSections.forEach { section ->
            key(section.id) { EditableEntry(section.title, section.content,
                onSave = { text -> onState(state.copy(caseSections = state.caseSections.map { if (it.id == section.id) it.copy(content = text, userEdited = true, changedAt = System.currentTimeMillis()) else it })) },
                onDelete = { onState(state.copy(caseSections = state.caseSections.filter { it.id != section.id })) }) }
        }
        SectionLabel("Memory")
        // Memory items follow the same pattern, with the category shown as the card title.
        state.memory.forEach { item ->
            key(item.id) { EditableEntry(item.category, item.content,
                onSave = { text -> onState(state.copy(memory = state.memory.map { if (it.id == item.id) it.copy(content = text, userEdited = true, changedAt = System.currentTimeMillis()) else it })) },
                onDelete = { onState(state.copy(memory = state.memory.filter { it.id != item.id })) }) }
        }
        SectionLabel("Anamnese")
        // The summary is built from the stored answers each time this page is drawn.
        InfoCard("Kurz gefasst", anamnesisSummary(state.anamnesis))
        SectionLabel("Notizen")
        OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Notiz") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NoteMode.entries.forEach { mode -> ChoiceChip(mode.label(), noteMode == mode) { noteMode = mode } }
        }
        // Disabled while the draft is blank. The text is trimmed and the note is appended at the
        // end, then the draft is cleared.
        PrimaryButton("Notiz speichern", enabled = note.isNotBlank(), onClick = {
            onState(state.copy(notes = state.notes + JournalNote(text = note.trim(), mode = noteMode)))
            note = ""
        })
        // Notes are listed in stored order, each labelled by its mode.
        state.notes.forEach { InfoCard(it.mode.label(), it.text) }
    }
}

@Composable
private fun EditableEntry(title: String, content: String, onSave: (String) -> Unit, onDelete: () -> Unit) {
    // null means the card is being viewed. A non-null value is the draft being edited.
    var editing by remember { mutableStateOf<String?>(null) }
    MindoraCard(tone = MaterialTheme.colorScheme.surfaceContainer) {
        Text(title, fontWeight = FontWeight.SemiBold)
        // The delegated var is copied into a local val so the null checks below can smart-cast it.
        val draft = editing
        if (draft == null) Text(content) else OutlinedTextField(draft, { editing = it }, Modifier.fillMaxWidth())
        Row {
            // "Bearbeiten" seeds the draft with the current content.
            if (draft == null) TextButton(onClick = { editing = content }) { Text("Bearbeiten") }
            else TextButton(onClick = { onSave(draft.trim()); editing = null }, enabled = draft.isNotBlank()) { Text("Speichern") }
            // Delete is offered in both modes and acts at once, with no confirmation.
            TextButton(onClick = onDelete) { Text("Löschen") }
        }
    }
}
