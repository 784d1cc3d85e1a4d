/*
 * Builds a conflict inbox for one account and device by paging through the server's open conflicts
 * and adding the unresolved local rejections. Every server call, whether a page fetch or a
 * resolve, runs through withBoundedUnauthorizedRetry with that account and device. Only loadInbox
 * uses the mutex, so an overlapping inbox load gets null instead of waiting, while the other
 * methods read the database or call the transport directly.
 */
package app.velvitix.core.sync.execution

import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.sync.state.SyncPushLifecyclePhase
import app.velvitix.core.sync.transport.SyncConflictResolveResult
import app.velvitix.core.sync.transport.SyncConflictTransport
import app.velvitix.core.sync.transport.SyncVerifiedCredentialProvider
import app.velvitix.core.sync.transport.withBoundedUnauthorizedRetry
import app.velvitix.core.sync.wire.SyncConflictResolution
import app.velvitix.core.sync.wire.SyncPushRejectionReason
import app.velvitix.core.sync.wire.SyncWireOpenConflict
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.sync.Mutex

/** Account- and device-scoped access to open server conflicts and local rejections. */
class SyncConflictExecutor(
    private val database: VelvitixDatabase,
    private val transport: SyncConflictTransport,
    private val credentialProvider: SyncVerifiedCredentialProvider,
) {
    /**
     * Held only by loadInbox, which uses tryLock so an overlapping load is skipped rather than
     * queued.
     */
    private val singleFlight = Mutex()

    /** Returns null when another inbox load is already running. */
    suspend fun loadInbox(accountId: UUID, deviceId: UUID): SyncConflictInboxSnapshot? {
        // Returns before the try so a call that never got the lock never reaches the finally
        // unlock, which would release the running load's lock.
        if (!singleFlight.tryLock()) return null
        return try {
            val remote = mutableListOf<SyncWireOpenConflict>()
            val remoteIds = mutableSetOf<UUID>()
            val continuations = mutableSetOf<String>()
            var continuation: String? = null
            // Overwritten on each page, so the snapshot carries the time from the final page.
            var serverTime: Instant? = null

            // Follow continuations until the last page; duplicates and loops are rejected.
            do {
                val page =
                    credentialProvider.withBoundedUnauthorizedRetry(accountId, deviceId) { credential ->
                        transport.openConflictsPage(credential, continuation)
                    }
                serverTime = page.serverTime
                for (conflict in page.conflicts) {
                    // remoteIds spans all pages, so an id repeated on a later page fails the whole
                    // load and discards everything collected.
                    if (!remoteIds.add(conflict.id)) {
                        throw SyncConflictInboxException(
                            SyncConflictInboxException.Kind.DUPLICATE_CONFLICT,
                        )
                    }
                    remote += conflict
                }
                val next = page.nextContinuation
                // A null token ends the loop, and a token seen before throws, so with tokens a, b,
                // a the third page throws instead of cycling forever.
                if (next != null && !continuations.add(next)) {
                    throw SyncConflictInboxException(
                        SyncConflictInboxException.Kind.REPEATED_CONTINUATION,
                    )
                }
                continuation = next
            } while (continuation != null)

            SyncConflictInboxSnapshot(
                serverConflicts = remote,
                localRejections = unresolvedRejections(accountId, deviceId),
                serverTime = serverTime,
            )
        } finally {
            // Runs on success and on any thrown exception, so a failed load does not block later
            // ones.
            singleFlight.unlock()
        }
    }

    /**
     * A query-time filter that keeps only unresolved rows of the given account and device.
     */
    suspend fun unresolvedRejections(
        accountId: UUID,
        deviceId: UUID,
    ): List<SyncRejectedChangeSnapshot> =
        database.syncRejectedChangeDao().getAll()
            .filter {
                // All rows come from getAll and are filtered here in memory, and a row is kept
                // only if it has no resolvedAt and matches both ids.
                it.resolvedAt == null &&
                    it.accountId == accountId &&
                    it.deviceId == deviceId
            }
            .map {
                SyncRejectedChangeSnapshot(
                    id = it.id,
                    entityTypeRawValue = it.entityType,
                    entityId = it.entityId,
                    reason = SyncPushRejectionReason.fromRawValue(it.reason),
                    message = it.message,
                    recordedAt = it.recordedAt,
                )
            }

    /**
     * Takes no account or device, so it relies on the DAO's own count rather than the filter in
     * unresolvedRejections.
     */
    suspend fun unresolvedRejectionCount(): Int =
        database.syncRejectedChangeDao().countUnresolved()

    /** Every lifecycle state other than `CATCH_UP_REQUIRED` counts as unsettled. */
    suspend fun hasUnsettledPushLifecycle(): Boolean =
        database.syncPushLifecycleDao().getAll().any {
            // Compares raw values, and an empty lifecycle table yields false.
            it.phase != SyncPushLifecyclePhase.CATCH_UP_REQUIRED.rawValue
        }

    /** Resolves one conflict with the resolution the caller chose. */
    suspend fun resolve(
        accountId: UUID,
        deviceId: UUID,
        conflictId: UUID,
        resolution: SyncConflictResolution,
    ): SyncConflictResolveResult =
        credentialProvider.withBoundedUnauthorizedRetry(accountId, deviceId) { credential ->
            transport.resolve(credential, conflictId, resolution)
        }
}
