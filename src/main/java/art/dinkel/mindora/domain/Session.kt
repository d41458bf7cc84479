/*
 * Describes one session as an immutable value, changed only by making copies.
 */
package art.dinkel.mindora.domain

import java.util.UUID

/**
 * When not given, id becomes a new random UUID string and createdAt the current epoch
 * milliseconds; a null closedAt means no close time is set.
 */
data class Session(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val kind: SessionKind = SessionKind.NORMAL,
    val mode: CoachMode = CoachMode.UNDERSTAND,
    val messages: List<ChatMessage> = emptyList(),
    /** Context summary of the session. */
    val summary: String = "",
    val openThreads: List<String> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val closedAt: Long? = null,
)
