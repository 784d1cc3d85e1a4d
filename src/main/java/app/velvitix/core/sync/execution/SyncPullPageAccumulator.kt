/*
 * Collects the pages of one pull batch in continuation order and checks each one's continuation
 * token, sequence numbers and terminal cursor. Callers start with a null continuation, pass each
 * page to append with the continuation they requested, and read nextContinuation to ask for the
 * next page. Once a page with hasMore false arrives, further pages are refused, and finalize
 * builds the staged pull from the base cursor, the terminal cursor and the latest change per key.
 */
package app.velvitix.core.sync.execution

import app.velvitix.core.sync.planning.SyncOutboxKey
import app.velvitix.core.sync.wire.SyncPullChange
import app.velvitix.core.sync.wire.SyncPullPage

/**
 * Staging-only accumulator for one server-defined pull batch.
 *
 * Pages must arrive in continuation order; finalize() seals the base cursor, the final page's
 * SyncCursor and the latest change per record.
 */
internal class SyncPullPageAccumulator(private val baseCursor: String) {
    /**
     * Holds one change per entity type and record id. A later change replaces an earlier one, but
     * the key keeps its first insertion position.
     */
    private val latestByKey = linkedMapOf<SyncOutboxKey, SyncPullChange>()
    private var expectedContinuation: String? = null
    private val seenContinuations = mutableSetOf<String>()
    private var finalCursor: String? = null
    /**
     * The last sequence number staged so far, carried across pages so that contiguity spans the
     * whole batch.
     */
    private var previousSeq: Long? = null

    /**
     * Contiguity is tracked across the complete cursor segment rather than within one response
     * page.
     */

    val nextContinuation: String?
        get() = expectedContinuation

    fun append(page: SyncPullPage, requestedContinuation: String?) {
        if (finalCursor != null) {
            throw SyncReadStagingException(kind = SyncReadStagingException.Kind.PAGE_AFTER_FINAL_PAGE)
        }
        if (requestedContinuation != expectedContinuation) {
            throw SyncReadStagingException(kind = SyncReadStagingException.Kind.WRONG_PULL_POSITION)
        }
        if (page.hasMore) {
            if (page.changes.isEmpty()) throw SyncReadStagingException(kind = SyncReadStagingException.Kind.EMPTY_NON_FINAL_PAGE)
            val continuation = page.nextContinuation ?: throw SyncReadStagingException(
                kind = SyncReadStagingException.Kind.UNEXPECTED_CONTINUATION
            )
            // A token already seen is rejected, so a repeated continuation cannot send the caller
            // back to a page that was already staged.
            if (!seenContinuations.add(continuation)) throw SyncReadStagingException(kind = SyncReadStagingException.Kind.REPEATED_CONTINUATION)
            expectedContinuation = continuation
        }
        var currentPreviousSeq = previousSeq
        for (change in page.changes) {
            // Sequence numbers must rise by exactly one across page boundaries. If the previous
            // page ended at seq 7, this page must start at 8, or NON_CONTIGUOUS_SEQUENCE is
            // thrown.
            val expected = currentPreviousSeq?.let { last -> last + 1L }
            if (expected != null && change.seq != expected) {
                throw SyncReadStagingException(kind = SyncReadStagingException.Kind.NON_CONTIGUOUS_SEQUENCE)
            }
            currentPreviousSeq = change.seq
        }
        previousSeq = currentPreviousSeq
        // Keys are written only after the whole page passes the sequence check, so a page that
        // fails that check adds nothing to latestByKey.
        for (change in page.changes) {
            latestByKey[SyncOutboxKey(change.entityType, change.record.id)] = change
        }
        if (!page.hasMore) {
            val terminalCursor = page.syncCursor ?: throw SyncReadStagingException(
                kind = SyncReadStagingException.Kind.UNEXPECTED_CONTINUATION
            )
            finalCursor = terminalCursor
            expectedContinuation = null
        }
    }

    /**
     * Throws NOT_FINALIZED until a page with hasMore false has been appended.
     */
    fun finalize(): SyncStagedPull {
        val sealedCursor = finalCursor ?: throw SyncReadStagingException(
            kind = SyncReadStagingException.Kind.NOT_FINALIZED
        )
        return SyncStagedPull.sealed(baseCursor, sealedCursor, latestByKey.toMap())
    }
}
