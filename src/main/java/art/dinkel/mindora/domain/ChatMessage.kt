package art.dinkel.mindora.domain

import java.util.UUID

/**
 * role is "user" or "assistant", as the providers' chat APIs name them.
 */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val content: String,
    val createdAt: Long = System.currentTimeMillis(),
)
