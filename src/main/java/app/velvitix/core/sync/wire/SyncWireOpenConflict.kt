package app.velvitix.core.sync.wire

import java.time.Instant
import java.util.UUID

/**
 * Open conflict on the wire: the [losing] and [winning] versions of one entity,
 * the conflicting [fields] and the sequence number of the winning version.
 */
public data class SyncWireOpenConflict(
    val id: UUID,
    val entityType: SyncEntityType,
    val entityId: UUID,
    val reason: String,
    val fields: List<String>,
    val losing: SyncWireRecord,
    val winning: SyncWireRecord,
    val winningSeq: Long,
    val detectedAt: Instant,
)
