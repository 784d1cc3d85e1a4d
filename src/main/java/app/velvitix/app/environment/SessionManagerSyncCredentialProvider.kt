package app.velvitix.app.environment

import app.velvitix.core.auth.session.AccountSyncCredential
import app.velvitix.core.auth.session.AuthSessionManager
import app.velvitix.core.sync.transport.SyncVerifiedCredentialProvider

import java.util.UUID
import java.util.concurrent.CancellationException

internal class SessionManagerSyncCredentialProvider(
    private val sessionManager: AuthSessionManager,
) : SyncVerifiedCredentialProvider {
    /**
     * Passes the session manager's result straight through; it throws when it has no credential.
     */
    override suspend fun credential(accountId: UUID, deviceId: UUID): AccountSyncCredential =
        this.sessionManager.syncCredential(accountId, deviceId)

    /**
     * Asks for a new credential after the server rejected this one.
     */
    override suspend fun replacementCredential(afterUnauthorized: AccountSyncCredential): AccountSyncCredential =
        this.sessionManager.replacementSyncCredential(afterUnauthorized)

    /**
     * Invalidation is best-effort: any failure other than cancellation is ignored.
     */
    override suspend fun invalidateSession(afterRepeatUnauthorized: AccountSyncCredential) {
        try {
            sessionManager.invalidateSessionAfterUnauthorized(afterRepeatUnauthorized)
        } catch (error: CancellationException) {
            // Cancellation must still propagate so a cancelled sync stops here and does not carry
            // on as if invalidation had run.
            throw error
        } catch (_: Exception) {
            // Ignored on purpose.
        }
    }
}
