/*
 * Three note modes: evaluate, do not evaluate, or private.
 */
package art.dinkel.mindora.domain

enum class NoteMode { EVALUATE, DO_NOT_EVALUATE, PRIVATE }
