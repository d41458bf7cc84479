/*
 * Holds a note's text, with a type that defaults to "free" and a mode that defaults to
 * NoteMode.EVALUATE.
 */
package art.dinkel.mindora.domain

import java.util.UUID

data class JournalNote(
    val id: String = UUID.randomUUID().toString(),
    val type: String = "free",
    val text: String,
    val mode: NoteMode = NoteMode.EVALUATE,
    val createdAt: Long = System.currentTimeMillis()
)
