/*
 * Validates and repairs the singleton sync-state rows read through the DAOs: store revision,
 * replica state, frozen push batch, push lifecycle and outbox markers. Each inconsistency throws
 * SyncStateValidationException with a distinct Kind. The checks chain together. The replica
 * snapshot feeds validatedFrozenBatch, that batch plus a store revision feeds validatedLifecycle,
 * and the lifecycle phase and batch feed validateOutboxTopology. The store revision is a counter
 * created lazily at 0 and raised by bumpStoreRevision. abandonPreparedBatch runs the whole chain
 * before deleting a PREPARED batch and bumping that counter.
 */
package app.velvitix.core.sync.state

import app.velvitix.core.database.dao.SyncFrozenPushBatchDao
import app.velvitix.core.database.dao.SyncOutboxDao
import app.velvitix.core.database.dao.SyncPushLifecycleDao
import app.velvitix.core.database.dao.SyncRejectedChangeDao
import app.velvitix.core.database.dao.SyncReplicaStateDao
import app.velvitix.core.database.dao.SyncStoreStateDao
import app.velvitix.core.database.entity.SyncFrozenPushBatchEntity
import app.velvitix.core.database.entity.SyncPushLifecycleEntity
import app.velvitix.core.database.entity.SyncReplicaStateEntity
import app.velvitix.core.database.entity.SyncStoreStateEntity
import app.velvitix.core.sync.wire.SyncPushRequest
import app.velvitix.core.sync.wire.SyncWireCodec
import app.velvitix.core.sync.wire.SyncWireException
import app.velvitix.core.sync.wire.SyncWireOpaqueToken
import java.time.Instant
import java.util.UUID

/** Конструктор состояния и recovery-функции без prepare/apply/ack. */
class SyncStateActions(
    private val replicaStateDao: SyncReplicaStateDao,
    private val frozenPushBatchDao: SyncFrozenPushBatchDao,
    private val storeStateDao: SyncStoreStateDao,
    private val pushLifecycleDao: SyncPushLifecycleDao,
    private val rejectedChangeDao: SyncRejectedChangeDao,
    private val outboxDao: SyncOutboxDao,
) {
    /**
     * An existing row's revision is returned unchanged. Otherwise the singleton row is inserted at
     * revision 0. storeState() throws on a malformed row first, so a corrupt row is never replaced
     * here.
     */
    suspend fun initializeStoreStateIfNeeded(now: Instant): Long {
        storeState()?.let { return it.revision }
        storeStateDao.insert(
            SyncStoreStateEntity(
                id = SyncStateSingletons.STORE_STATE_ID,
                revision = 0,
                updatedAt = now,
            ),
        )
        return 0
    }

    /**
     * Needs the row to exist, so call initializeStoreStateIfNeeded first; otherwise this throws
     * INVALID_STORE_STATE. Example: revision 5 is stored as 6 and 6 is returned. At Long.MAX_VALUE
     * it throws REVISION_OVERFLOW rather than wrapping to a negative value that storeState would
     * reject.
     */
    suspend fun bumpStoreRevision(now: Instant): Long {
        val current = storeState() ?: throw invalid(SyncStateValidationException.Kind.INVALID_STORE_STATE)
        if (current.revision == Long.MAX_VALUE) throw invalid(SyncStateValidationException.Kind.REVISION_OVERFLOW)
        val next = current.revision + 1
        storeStateDao.update(current.copy(revision = next, updatedAt = now))
        return next
    }

    /**
     * Reports 0 when no row exists, without inserting one, but still throws on a malformed row.
     */
    suspend fun currentStoreRevisionReadOnly(): Long = storeState()?.revision ?: 0

    /**
     * Zero rows gives null and two or more give MULTIPLE_STORE_STATES. A row with the wrong id or
     * a negative revision gives INVALID_STORE_STATE.
     */
    private suspend fun storeState(): SyncStoreStateEntity? {
        val rows = storeStateDao.getAll()
        if (rows.size > 1) throw invalid(SyncStateValidationException.Kind.MULTIPLE_STORE_STATES)
        val row = rows.singleOrNull() ?: return null
        if (row.id != SyncStateSingletons.STORE_STATE_ID || row.revision < 0) {
            throw invalid(SyncStateValidationException.Kind.INVALID_STORE_STATE)
        }
        return row
    }

    /**
     * Returns null only when there is neither a replica row nor a frozen batch. A frozen batch
     * left without a replica counts as ORPHAN_FROZEN_BATCH. A present row must carry the singleton
     * id, a phase that parses and a cursor accepted as an opaque token.
     */
    suspend fun validatedReplicaState(): SyncReplicaStateSnapshot? {
        val rows = replicaStateDao.getAll()
        if (rows.size > 1) throw invalid(SyncStateValidationException.Kind.MULTIPLE_REPLICA_STATES)
        val row = rows.singleOrNull()
        if (row == null) {
            if (frozenPushBatchDao.getAll().isNotEmpty()) {
                throw invalid(SyncStateValidationException.Kind.ORPHAN_FROZEN_BATCH)
            }
            return null
        }
        if (row.id != SyncStateSingletons.REPLICA_STATE_ID) {
            throw invalid(SyncStateValidationException.Kind.INVALID_REPLICA_IDENTITY)
        }
        val phase = SyncReplicaPhase.fromRawValue(row.phase)
            ?: throw invalid(SyncStateValidationException.Kind.INVALID_REPLICA_PHASE)
        validateCursor(row.syncCursor)
        return SyncReplicaStateSnapshot(
            row.accountId,
            row.deviceId,
            phase,
            row.syncCursor,
            row.cursorUpdatedAt,
            row.activePushBatchId,
            row.updatedAt,
        )
    }

    /**
     * Pass the result of validatedReplicaState. It enforces a one-to-one link: with no batch row,
     * activePushBatchId must be null. With a batch, the replica must point at it, share its
     * account and device, and still hold the batch's baseCursor. The stored request body is also
     * decoded and checked.
     */
    suspend fun validatedFrozenBatch(replica: SyncReplicaStateSnapshot?): SyncFrozenPushBatchSnapshot? {
        val rows = frozenPushBatchDao.getAll()
        if (rows.size > 1) throw invalid(SyncStateValidationException.Kind.MULTIPLE_FROZEN_BATCHES)
        val row = rows.singleOrNull()
        if (row == null) {
            if (replica?.activePushBatchId != null) {
                throw invalid(SyncStateValidationException.Kind.DANGLING_ACTIVE_BATCH_POINTER)
            }
            return null
        }
        if (replica == null || replica.activePushBatchId != row.id) {
            throw invalid(SyncStateValidationException.Kind.ORPHAN_FROZEN_BATCH)
        }
        if (row.accountId != replica.accountId || row.deviceId != replica.deviceId) {
            throw invalid(SyncStateValidationException.Kind.BATCH_BINDING_MISMATCH)
        }
        // The batch must have been built against the exact cursor the replica holds now; any
        // cursor change since freezing fails here.
        if (row.baseCursor != replica.syncCursor) {
            throw invalid(SyncStateValidationException.Kind.BATCH_CURSOR_MISMATCH)
        }
        return SyncFrozenPushBatchSnapshot(
            row.id,
            row.accountId,
            row.deviceId,
            row.baseCursor,
            row.canonicalRequestBody,
            row.createdAt,
            canonicalRequest(row),
        )
    }

    /**
     * A lifecycle row needs a batch with the same id. Its revisions must satisfy 0 ≤
     * preparedRevision ≤ lastTransitionRevision ≤ storeRevision. Example: prepared 3, last 7 and
     * store 7 passes, while store 6 throws INVALID_LIFECYCLE_REVISIONS.
     */
    suspend fun validatedLifecycle(
        batch: SyncFrozenPushBatchSnapshot?,
        storeRevision: Long,
    ): SyncPushLifecycleSnapshot? {
        val rows = pushLifecycleDao.getAll()
        if (rows.size > 1) throw invalid(SyncStateValidationException.Kind.MULTIPLE_LIFECYCLES)
        val row = rows.singleOrNull() ?: return null
        if (batch == null) throw invalid(SyncStateValidationException.Kind.LIFECYCLE_WITHOUT_BATCH)
        if (row.id != batch.id) throw invalid(SyncStateValidationException.Kind.LIFECYCLE_BATCH_MISMATCH)
        val phase = SyncPushLifecyclePhase.fromRawValue(row.phase)
            ?: throw invalid(SyncStateValidationException.Kind.INVALID_LIFECYCLE_PHASE)
        validateLifecycleTimestamps(phase, row)
        if (
            row.preparedRevision < 0 ||
            row.preparedRevision > row.lastTransitionRevision ||
            row.lastTransitionRevision > storeRevision
        ) throw invalid(SyncStateValidationException.Kind.INVALID_LIFECYCLE_REVISIONS)
        return SyncPushLifecycleSnapshot(
            row.id,
            phase,
            row.preparedRevision,
            row.lastTransitionRevision,
            row.networkMayHaveStartedAt,
            row.responseAppliedAt,
            row.ackCompletedAt,
            row.updatedAt,
        )
    }

    /**
     * Unmarked rows (inFlightBatchId null) must be unique per entityType and entityId. A marked
     * row needs a batch and phase and must point at this batch. It is refused in AWAITING_ACK and
     * CATCH_UP_REQUIRED, must name a change in the canonical request, and may appear only once.
     */
    @Throws(SyncStateValidationException::class)
    suspend fun validateOutboxTopology(
        phase: SyncPushLifecyclePhase?,
        batch: SyncFrozenPushBatchSnapshot?,
    ) {
        val rows = outboxDao.getAll()
        val request = batch?.request
        // Keys come from the request's changes; with no batch the set is empty, but any marker
        // then already fails the null check below.
        val canonical = request?.changes
            ?.map { it.entityType.rawValue to it.record.id }
            ?.toHashSet()
            ?: emptySet()
        val marked = HashSet<Pair<String, UUID>>()
        val pending = HashSet<Pair<String, UUID>>()
        rows.forEach { row ->
            val key = row.entityType to row.entityId
            if (row.inFlightBatchId == null) {
                if (!pending.add(key)) throw invalid(SyncStateValidationException.Kind.DUPLICATE_PENDING_ROW)
                return@forEach
            }
            if (batch == null || phase == null) {
                throw invalid(SyncStateValidationException.Kind.UNEXPECTED_OUTBOX_MARKER)
            }
            if (row.inFlightBatchId != batch.id) throw invalid(SyncStateValidationException.Kind.FOREIGN_OUTBOX_MARKER)
            if (
                phase == SyncPushLifecyclePhase.AWAITING_ACK ||
                phase == SyncPushLifecyclePhase.CATCH_UP_REQUIRED
            ) throw invalid(SyncStateValidationException.Kind.UNEXPECTED_OUTBOX_MARKER)
            if (key !in canonical) throw invalid(SyncStateValidationException.Kind.MARKER_OUTSIDE_REQUEST)
            if (!marked.add(key)) throw invalid(SyncStateValidationException.Kind.DUPLICATE_OUTBOX_MARKER)
        }
        // In PREPARED and RECOVERING every change in the request needs its marked row. Example:
        // request keys {A, B} with only A marked throws MISSING_MARKED_ROW.
        if (
            (phase == SyncPushLifecyclePhase.PREPARED || phase == SyncPushLifecyclePhase.RECOVERING) &&
            !marked.containsAll(canonical)
        ) throw invalid(SyncStateValidationException.Kind.MISSING_MARKED_ROW)
        // Only PREPARED forbids a key that is both marked and pending; RECOVERING lets a pending
        // row sit beside its marker.
        if (phase == SyncPushLifecyclePhase.PREPARED) {
            marked.forEach { key ->
                if (pending.contains(key)) {
                    throw invalid(SyncStateValidationException.Kind.UNEXPECTED_PENDING_ROW)
                }
            }
        }
    }

    suspend fun unresolvedRejectionCount(): Int = rejectedChangeDao.countUnresolved()

    /**
     * Allowed only when a replica exists, its frozen batch has exactly batchId, and a lifecycle
     * row is in PREPARED. Other states throw ABANDON_NOT_ALLOWED or the Kind raised by the checks
     * themselves. Returns the store revision after the bump.
     */
    suspend fun abandonPreparedBatch(batchId: UUID, now: Instant): Long {
        val replica = validatedReplicaState() ?: throw invalid(SyncStateValidationException.Kind.ABANDON_NOT_ALLOWED)
        val batch = validatedFrozenBatch(replica)
            ?: throw invalid(SyncStateValidationException.Kind.ABANDON_NOT_ALLOWED)
        if (batch.id != batchId) throw invalid(SyncStateValidationException.Kind.ABANDON_NOT_ALLOWED)
        // This guarantees a store row exists. validatedLifecycle needs a revision to compare
        // against, and bumpStoreRevision at the end needs a row to update.
        val revision = initializeStoreStateIfNeeded(now)
        val lifecycle = validatedLifecycle(batch, revision)
        if (lifecycle == null || lifecycle.phase != SyncPushLifecyclePhase.PREPARED) {
            throw invalid(SyncStateValidationException.Kind.ABANDON_NOT_ALLOWED)
        }
        // Markers are cleared first so no outbox row keeps a deleted batch id. Nulling
        // activePushBatchId afterwards keeps validatedFrozenBatch from reporting
        // DANGLING_ACTIVE_BATCH_POINTER.
        outboxDao.clearBatchMarkers(batchId)
        pushLifecycleDao.deleteById(batchId)
        frozenPushBatchDao.deleteById(batchId)
        replicaStateDao.update(replica.toEntity().copy(activePushBatchId = null, updatedAt = now))
        return bumpStoreRevision(now)
    }

    /**
     * The body is decoded from UTF-8, and only decode failures are mapped to
     * INVALID_FROZEN_REQUEST. The request counts as canonical only if re-encoding gives identical
     * bytes, its idempotencyKey equals the batch id and its baseCursor equals the row's. A
     * SyncWireException from encodePushRequest is not caught and propagates.
     */
    @Throws(SyncStateValidationException::class, SyncWireException::class)
    private fun canonicalRequest(row: SyncFrozenPushBatchEntity): SyncPushRequest {
        val request = try {
            SyncWireCodec.decodePushRequest(row.canonicalRequestBody.toString(Charsets.UTF_8))
        } catch (_: SyncWireException) {
            throw invalid(SyncStateValidationException.Kind.INVALID_FROZEN_REQUEST)
        }
        if (
            !SyncWireCodec.encodePushRequest(request).contentEquals(row.canonicalRequestBody) ||
            request.idempotencyKey != row.id ||
            request.baseCursor != row.baseCursor
        ) throw invalid(SyncStateValidationException.Kind.INVALID_FROZEN_REQUEST)
        return request
    }

    /**
     * Any SyncWireException from the token check becomes INVALID_CURSOR; the string argument is
     * the field label handed to the wire validator.
     */
    @Throws(SyncStateValidationException::class)
    private fun validateCursor(cursor: String) {
        try {
            SyncWireOpaqueToken.validate(cursor, "replicaState.syncCursor")
        } catch (_: SyncWireException) {
            throw invalid(SyncStateValidationException.Kind.INVALID_CURSOR)
        }
    }

    /**
     * Timestamps fill in cumulatively with the phase. PREPARED has none, RECOVERING only
     * networkMayHaveStartedAt, AWAITING_ACK adds responseAppliedAt, and CATCH_UP_REQUIRED has all
     * three. Any other combination throws INVALID_LIFECYCLE_TIMESTAMPS.
     */
    @Throws(SyncStateValidationException::class)
    private fun validateLifecycleTimestamps(
        phase: SyncPushLifecyclePhase,
        row: SyncPushLifecycleEntity,
    ) {
        val ok = when (phase) {
            SyncPushLifecyclePhase.PREPARED ->
                row.networkMayHaveStartedAt == null &&
                    row.responseAppliedAt == null &&
                    row.ackCompletedAt == null
            SyncPushLifecyclePhase.RECOVERING ->
                row.networkMayHaveStartedAt != null &&
                    row.responseAppliedAt == null &&
                    row.ackCompletedAt == null
            SyncPushLifecyclePhase.AWAITING_ACK ->
                row.networkMayHaveStartedAt != null &&
                    row.responseAppliedAt != null &&
                    row.ackCompletedAt == null
            SyncPushLifecyclePhase.CATCH_UP_REQUIRED ->
                row.networkMayHaveStartedAt != null &&
                    row.responseAppliedAt != null &&
                    row.ackCompletedAt != null
        }
        if (!ok) throw invalid(SyncStateValidationException.Kind.INVALID_LIFECYCLE_TIMESTAMPS)
    }

    /**
     * Returns the exception instead of throwing it, so call sites read `throw invalid(...)` and
     * the compiler sees the throw.
     */
    private fun invalid(kind: SyncStateValidationException.Kind) = SyncStateValidationException(kind)

    /**
     * The inverse of validatedReplicaState's parsing: it writes the singleton id and
     * phase.rawValue back, keeping the snapshot's other fields unless the caller copies over them.
     */
    private fun SyncReplicaStateSnapshot.toEntity(): SyncReplicaStateEntity = SyncReplicaStateEntity(
        id = SyncStateSingletons.REPLICA_STATE_ID,
        accountId = accountId,
        deviceId = deviceId,
        phase = phase.rawValue,
        syncCursor = syncCursor,
        cursorUpdatedAt = cursorUpdatedAt,
        activePushBatchId = activePushBatchId,
        updatedAt = updatedAt,
    )

}
