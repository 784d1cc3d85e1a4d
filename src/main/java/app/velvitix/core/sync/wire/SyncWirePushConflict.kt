package app.velvitix.core.sync.wire

import java.util.UUID

/**
 * Conflict reported for a pushed change: the [losing] and [winning] versions of one
 * entity, its [severity], the conflicting [fields] and the sequence number of the
 * winning version.
 */
public data class SyncWirePushConflict(
    val id: UUID,
    val entityType: SyncEntityType,
    val entityId: UUID,
    val severity: SyncConflictSeverity,
    val reason: String,
    val fields: List<String>,
    val losing: SyncWireRecord,
    val winning: SyncWireRecord,
    val winningSeq: Long,
)
