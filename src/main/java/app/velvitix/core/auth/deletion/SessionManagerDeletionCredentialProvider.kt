/*
 * Adapts AuthSessionManager to the account deletion credential interface. Each method passes its
 * argument unchanged to one session manager call, so the rules for the binding, the credential and
 * validation are the session manager's.
 */
package app.velvitix.core.auth.deletion

import app.velvitix.core.auth.session.AccountDeletionCredential
import app.velvitix.core.auth.session.AuthSessionManager

internal class SessionManagerDeletionCredentialProvider(
    private val sessionManager: AuthSessionManager,
) : AccountDeletionCredentialProviding {
    override suspend fun currentBinding(): AccountDeletionBinding {
        return sessionManager.currentDeletionBinding()
    }

    override suspend fun credential(
        expectedBinding: AccountDeletionBinding,
    ): AccountDeletionCredential {
        return sessionManager.deletionCredential(expectedBinding)
    }

    /**
     * Takes the credential that was answered as unauthorized and returns the one the session
     * manager issues in its place.
     */
    override suspend fun replacementCredential(
        afterUnauthorized: AccountDeletionCredential,
    ): AccountDeletionCredential {
        return sessionManager.replacementDeletionCredential(afterUnauthorized)
    }

    override suspend fun validateCurrentBinding(credential: AccountDeletionCredential) {
        sessionManager.validateCurrentDeletionBinding(credential)
    }
}
