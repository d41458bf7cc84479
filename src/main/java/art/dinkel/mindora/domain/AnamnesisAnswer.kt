package art.dinkel.mindora.domain

import java.util.UUID

/**
 * One answer of the first-run anamnesis; section names the question it answers.
 */
data class AnamnesisAnswer(
    val id: String = UUID.randomUUID().toString(),
    val section: String,
    val question: String,
    val answer: String,
    val createdAt: Long = System.currentTimeMillis(),
)
