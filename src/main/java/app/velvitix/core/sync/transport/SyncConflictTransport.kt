package app.velvitix.core.sync.transport

import app.velvitix.core.auth.session.AccountSyncCredential
import app.velvitix.core.sync.wire.SyncConflictPage
import app.velvitix.core.sync.wire.SyncConflictResolution
import java.util.UUID

/**
 * Page size must stay within MIN_PAGE_LIMIT..MAX_PAGE_LIMIT (1 to 100); the default of 50 lies
 * inside that range.
 */
public interface SyncConflictTransport {
    /**
     * Fetches one page of the conflict feed.
     *
     * @param limit number of conflicts to request per page. Defaults to
     *   [DEFAULT_PAGE_LIMIT].
     */
    public suspend fun openConflictsPage(
        credential: AccountSyncCredential,
        continuation: String?,
        limit: Int = DEFAULT_PAGE_LIMIT,
    ): SyncConflictPage

    /**
     * The result tells apart a fresh resolution, one already stored, and an unknown conflict id.
     */
    public suspend fun resolve(
        credential: AccountSyncCredential,
        conflictId: UUID,
        resolution: SyncConflictResolution,
    ): SyncConflictResolveResult

    public companion object {
        /** Default conflict page size. */
        public const val DEFAULT_PAGE_LIMIT: Int = 50

        /** Inclusive lower bound for a conflict page limit. */
        public const val MIN_PAGE_LIMIT: Int = 1

        /** Inclusive upper bound for a conflict page limit. */
        public const val MAX_PAGE_LIMIT: Int = 100
    }
}
