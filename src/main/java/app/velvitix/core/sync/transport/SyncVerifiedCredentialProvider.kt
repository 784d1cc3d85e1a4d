/*
 * Supplies the sync credential for an account and device. It issues a replacement after an
 * unauthorized response and invalidates the session after a repeated one.
 */
package app.velvitix.core.sync.transport

import app.velvitix.core.auth.session.AccountSyncCredential
import java.util.UUID

interface SyncVerifiedCredentialProvider {
    suspend fun credential(
        accountId: UUID,
        deviceId: UUID,
    ): AccountSyncCredential

    suspend fun replacementCredential(afterUnauthorized: AccountSyncCredential): AccountSyncCredential

    suspend fun invalidateSession(afterRepeatUnauthorized: AccountSyncCredential)
}
