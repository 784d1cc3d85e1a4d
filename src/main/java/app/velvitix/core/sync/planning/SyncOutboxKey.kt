/*
 * Identifies a sync target by entity type and ID; equality uses both fields.
 */
package app.velvitix.core.sync.planning

import app.velvitix.core.sync.wire.SyncEntityType

import java.util.UUID

data class SyncOutboxKey(
    val entityType: SyncEntityType,
    val entityId: UUID,
)
