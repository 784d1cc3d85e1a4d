/*
 * Models the outcome of pushing one record as one of four cases, each identified by entity type
 * and id. Callers branch on the case and read the extra data it carries.
 */
package app.velvitix.core.sync.wire

import java.util.UUID

/**
 * The interface is sealed, so a `when` over it covers exactly these four cases and needs no else
 * branch.
 */
sealed interface SyncPushResult {
    val entityType: SyncEntityType
    val id: UUID

    data class Applied(
        override val entityType: SyncEntityType,
        override val id: UUID,
    ) : SyncPushResult

    /**
     * Unlike Applied, this case returns the server's copy of the record along with the identity.
     */
    data class NoOp(
        override val entityType: SyncEntityType,
        override val id: UUID,
        val serverRecord: SyncWireRecord,
    ) : SyncPushResult

    data class Superseded(
        override val entityType: SyncEntityType,
        override val id: UUID,
        val serverRecord: SyncWireRecord,
    ) : SyncPushResult

    /**
     * This case carries a typed reason and a free-text message instead of a server record.
     */
    data class Rejected(
        override val entityType: SyncEntityType,
        override val id: UUID,
        val reason: SyncPushRejectionReason,
        val message: String,
    ) : SyncPushResult
}
