/*
 * Merges bootstrap pages, fetched in sequence, into one record set keyed by entity type and id,
 * then yields a sorted staged result with the final sync cursor. Each append rejects pages that
 * arrive after the final one and pages whose requested continuation differs from the one the
 * previous page returned. A page with more to follow must contain records and supply a
 * continuation. The final page records its cursor and clears the expected continuation. Finalize
 * works only after that, so one instance serves one paging sequence.
 */
package app.velvitix.core.sync.execution

import app.velvitix.core.sync.planning.SyncOutboxKey
import app.velvitix.core.sync.planning.SyncPlanningOrdering
import app.velvitix.core.sync.wire.SyncBootstrapPage
import app.velvitix.core.sync.wire.SyncWireRecord

/**
 * Pure continuation and record-key state machine.
 *
 * The caller supplies the continuation actually presented to the endpoint.
 */
public class SyncBootstrapPageAccumulator {
    private val recordsByKey = LinkedHashMap<SyncOutboxKey, SyncWireRecord>()
    private val seenContinuations = HashSet<String>()
    private var expectedContinuation: String? = null
    private var finalCursor: String? = null

    public val nextContinuation: String?
        get() = expectedContinuation

    public fun append(page: SyncBootstrapPage, requestedContinuation: String?) {
        if (finalCursor != null) {
            throw SyncReadStagingException(SyncReadStagingException.Kind.PAGE_AFTER_FINAL_PAGE)
        }
        // The first call must pass null, since nothing is expected yet. Each later call must pass
        // exactly the continuation that the previous page returned.
        if (requestedContinuation != expectedContinuation) {
            throw SyncReadStagingException(SyncReadStagingException.Kind.WRONG_PULL_POSITION)
        }
        val records = page.entities.values.flatten()

        if (page.hasMore) {
            if (records.isEmpty()) {
                throw SyncReadStagingException(SyncReadStagingException.Kind.EMPTY_NON_FINAL_PAGE)
            }
            val continuation = page.nextContinuation
                ?: throw SyncReadStagingException(SyncReadStagingException.Kind.UNEXPECTED_CONTINUATION)
            // The set persists across pages, so a token that an earlier page already returned is
            // rejected instead of looping forever.
            if (!seenContinuations.add(continuation)) {
                throw SyncReadStagingException(SyncReadStagingException.Kind.REPEATED_CONTINUATION)
            }
            expectedContinuation = continuation
        }

        // Validate the whole page before committing any of its records.
        val prepared = ArrayList<Pair<SyncOutboxKey, SyncWireRecord>>(records.size)
        for (record in records) {
            val key = SyncOutboxKey(record.entityType, record.id)
            // The check covers records stored from earlier pages and records earlier in this same
            // page.
            if (key in recordsByKey || prepared.any { it.first == key }) {
                throw SyncReadStagingException(SyncReadStagingException.Kind.DUPLICATE_RECORD_KEY)
            }
            prepared.add(key to record)
        }
        for ((key, record) in prepared) {
            recordsByKey[key] = record
        }
        if (!page.hasMore) {
            val cursor = page.syncCursor
                ?: throw SyncReadStagingException(SyncReadStagingException.Kind.UNEXPECTED_CONTINUATION)
            finalCursor = cursor
            expectedContinuation = null
        }
    }

    public fun finalize(): SyncStagedBootstrap {
        val cursor = finalCursor
            ?: throw SyncReadStagingException(SyncReadStagingException.Kind.NOT_FINALIZED)
        // Sorting by record identity makes the output order independent of the order in which
        // pages arrived.
        return SyncStagedBootstrap.sealed(
            recordsByKey.values.sortedWith(SyncPlanningOrdering.recordIdentityComparator),
            cursor,
        )
    }
}
