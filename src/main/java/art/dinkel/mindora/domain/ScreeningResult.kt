/*
 * One screening outcome with an instrument, score, band and comment; the id defaults to a random
 * UUID and the creation time to now.
 */
package art.dinkel.mindora.domain

import java.util.UUID

data class ScreeningResult(
    val id: String = UUID.randomUUID().toString(),
    val instrument: String,
    val score: Int,
    val band: String,
    val comment: String,
    val createdAt: Long = System.currentTimeMillis(),
)
