package art.dinkel.mindora.domain

import java.util.UUID

/**
 * One section of the work model; evidence names the anamnesis sections or sessions behind it.
 */
data class CaseSection(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val content: String,
    val confidence: Float = 0.55f,
    val evidence: List<String> = emptyList(),
    val userEdited: Boolean = false,
    val changedAt: Long = System.currentTimeMillis(),
    val isNew: Boolean = false,
)
