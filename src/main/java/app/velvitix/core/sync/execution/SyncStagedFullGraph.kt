/*
 * Builds the final record set by merging a bootstrap with the pull that followed it. completing
 * checks that the pull started at the bootstrap's cursor, then keys bootstrap records by entity
 * type and id. Each pulled change then replaces or adds its record, and the merged set is sorted
 * with the planning identity comparator. The result keeps the pull's final cursor plus the given
 * account and device ids.
 */
package app.velvitix.core.sync.execution

import app.velvitix.core.sync.planning.SyncOutboxKey
import app.velvitix.core.sync.planning.SyncPlanningOrdering
import app.velvitix.core.sync.wire.SyncPullChange
import app.velvitix.core.sync.wire.SyncWireRecord
import java.util.LinkedHashMap
import java.util.UUID

/** Complete graph after the mandatory post-bootstrap pull. */
class SyncStagedFullGraph private constructor(
    val records: List<SyncWireRecord>,
    val finalCursor: String,
    val accountId: UUID,
    val deviceId: UUID,
) {

    val isEmpty: Boolean
        get() = records.isEmpty()

    companion object {

        /** Overlay pull over bootstrap by identity, then return identity-sorted records. */
        fun completing(
            bootstrap: SyncStagedBootstrap,
            mandatoryPull: SyncStagedPull,
            accountId: UUID,
            deviceId: UUID,
        ): SyncStagedFullGraph {
            // The pull must start where the bootstrap ended; otherwise staging throws
            // CURSOR_MISMATCH before any merging.
            if (mandatoryPull.baseCursor != bootstrap.syncCursor) {
                throw SyncReadStagingException(SyncReadStagingException.Kind.CURSOR_MISMATCH)
            }

            // If two bootstrap records share a key, the later one is kept.
            val byIdentity = LinkedHashMap<SyncOutboxKey, SyncWireRecord>(bootstrap.records.size)
            for (record in bootstrap.records) {
                byIdentity[SyncOutboxKey(record.entityType, record.id)] = record
            }
            for ((key, change) in mandatoryPull.latestChangesByKey) {
                // Supersede by identity. New identities are appended.
                byIdentity[key] = change.record
            }

            val ordered = byIdentity.values.sortedWith(SyncPlanningOrdering.recordIdentityComparator)
            return SyncStagedFullGraph(
                records = ordered,
                finalCursor = mandatoryPull.finalCursor,
                accountId = accountId,
                deviceId = deviceId,
            )
        }
    }
}
