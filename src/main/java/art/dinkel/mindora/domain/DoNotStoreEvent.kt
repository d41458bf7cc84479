/*
 * Records an event by an abstract label and a hash string, with a generated id and timestamp.
 */
package art.dinkel.mindora.domain

import java.util.UUID

data class DoNotStoreEvent(
    val id: String = UUID.randomUUID().toString(),
    val abstractLabel: String,
    val semanticHash: String,
    val createdAt: Long = System.currentTimeMillis()
)
