/*
 * Identifies an existing client that may duplicate another, including archived ones.
 */
package app.velvitix.feature.clients.domain

import java.util.UUID

data class ClientDuplicateMatch(
    val id: UUID,
    val name: String,
    val phone: String?,
    val isArchived: Boolean,
)
