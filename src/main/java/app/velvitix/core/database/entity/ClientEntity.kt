/*
 * Immutable client record requiring only id, name, createdAt and updatedAt; every other field
 * defaults to null, and equality compares all fields.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

data class ClientEntity(
    val id: UUID,
    val name: String,
    val phone: String? = null,
    val importantInfo: String? = null,
    val note: String? = null,
    val birthday: Instant? = null,
    val source: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
    val archivedAt: Instant? = null,
)
