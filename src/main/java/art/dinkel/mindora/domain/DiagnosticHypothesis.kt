/*
 * Holds a labeled hypothesis with its confidence and the signals that support or contradict it.
 */
package art.dinkel.mindora.domain

import java.util.UUID

data class DiagnosticHypothesis(
    val id: String = UUID.randomUUID().toString(),
    val label: String,
    val confidence: Float,
    val supportingSignals: List<String>,
    val contradictingSignals: List<String>,
    val hidden: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
