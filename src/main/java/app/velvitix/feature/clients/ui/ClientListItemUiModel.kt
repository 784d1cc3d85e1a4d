/*
 * Row data for one client: id, name, archive time and phone.
 */
package app.velvitix.feature.clients.ui

import java.time.Instant
import java.util.UUID

data class ClientListItemUiModel(
    val id: UUID,
    val name: String,
    val archivedAt: Instant?,
    val phone: String? = null,
)
