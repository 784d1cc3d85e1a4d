package app.velvitix.core.sync.transport

import app.velvitix.core.auth.session.AccountSyncCredential
import app.velvitix.core.auth.session.BoundedUnauthorizedRetry
import java.util.UUID

/**
 * Runs [block] with the verified credential through [BoundedUnauthorizedRetry],
 * renewing the credential and invalidating the session when the block fails
 * with [SyncTransportException.Unauthorized].
 */
public suspend fun <Value> SyncVerifiedCredentialProvider.withBoundedUnauthorizedRetry(
    accountId: UUID,
    deviceId: UUID,
    block: suspend (AccountSyncCredential) -> Value,
): Value = BoundedUnauthorizedRetry.run(
    isUnauthorized = { it is SyncTransportException.Unauthorized },
    credential = { credential(accountId, deviceId) },
    replacementCredential = { replacementCredential(it) },
    invalidateSession = { invalidateSession(it) },
    block = block,
)
