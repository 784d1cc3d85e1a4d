/*
 * Suspending store for credential state: load returns a snapshot, while the other calls change the
 * pending registration, active session, account association, refresh uncertainty, deletion and
 * sign-out. Most writes name the session revision they expect, and that revision may be null for
 * saveActiveSession, markRequiresLogin and signOut.
 */
package app.velvitix.core.auth.session

import app.velvitix.core.auth.deletion.AccountDeletionBinding

interface AuthCredentialVault {
    suspend fun load(): AuthCredentialSnapshot
    suspend fun savePendingRegistration(pending: StoredPendingRegistration)
    suspend fun clearPendingRegistration()
    suspend fun saveActiveSession(session: StoredAuthSession, expectedRevision: AuthSessionRevision?)
    suspend fun markAccountAssociation()
    /**
     * Both refresh-uncertainty calls take a concrete, non-null revision.
     */
    suspend fun markRefreshUncertain(revision: AuthSessionRevision)
    suspend fun clearRefreshUncertainty(revision: AuthSessionRevision)
    suspend fun markRequiresLogin(expectedRevision: AuthSessionRevision?, reason: AuthRequiresLoginReason?)
    suspend fun completeAccountDeletion(binding: AccountDeletionBinding)
    suspend fun signOut(expectedRevision: AuthSessionRevision?)
    suspend fun resetUnreadableCredentialState()
}
