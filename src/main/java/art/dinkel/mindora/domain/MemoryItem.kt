/*
 * Holds one categorized memory with its confidence, evidence count, source and its edited,
 * archived and new flags.
 */
package art.dinkel.mindora.domain

import java.util.UUID

/**
 * A new id and changedAt are made at each construction, but copy() keeps the existing values
 * unless they are passed in.
 */
data class MemoryItem(
    val id: String = UUID.randomUUID().toString(),
    val category: String,
    val content: String,
    val confidence: Float = 0.55f,
    val evidenceCount: Int = 1,
    val source: String = "session",
    val userEdited: Boolean = false,
    val archived: Boolean = false,
    val changedAt: Long = System.currentTimeMillis(),
    val isNew: Boolean = true
)
