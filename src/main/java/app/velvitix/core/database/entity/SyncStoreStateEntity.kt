/*
 * Holds a revision number and last update time for one record identified by UUID.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

data class SyncStoreStateEntity(
    val id: UUID,
    val revision: Long,
    val updatedAt: Instant
)
