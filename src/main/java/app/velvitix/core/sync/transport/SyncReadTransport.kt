/*
 * Reads sync data one page at a time, as incremental pulls from a cursor or continuation and as
 * bootstrap pages chained by an optional continuation string.
 */
package app.velvitix.core.sync.transport

import app.velvitix.core.auth.session.AccountSyncCredential
import app.velvitix.core.sync.wire.SyncBootstrapPage
import app.velvitix.core.sync.wire.SyncPullPage

interface SyncReadTransport {
    suspend fun pullPage(
        credential: AccountSyncCredential,
        position: SyncReadPullPosition,
        limit: Int = DEFAULT_PAGE_LIMIT,
    ): SyncPullPage

    suspend fun bootstrapPage(
        credential: AccountSyncCredential,
        continuation: String?,
        limit: Int = DEFAULT_PAGE_LIMIT,
    ): SyncBootstrapPage

    companion object {
        /**
         * Used as the limit when a caller passes none; it lies between MIN_PAGE_LIMIT and
         * MAX_PAGE_LIMIT.
         */
        const val DEFAULT_PAGE_LIMIT: Int = 500
        const val MAX_PAGE_LIMIT: Int = 1000
        const val MIN_PAGE_LIMIT: Int = 1
    }
}
