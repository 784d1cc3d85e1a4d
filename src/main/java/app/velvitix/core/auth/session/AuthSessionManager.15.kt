package app.velvitix.core.auth.session

import app.velvitix.core.auth.deletion.AccountDeletionBinding
import app.velvitix.core.auth.transport.AuthTransport
import app.velvitix.core.auth.transport.AuthTransportException
import java.time.Clock
import java.time.Duration

/**
 * Manages the stored authentication session and its credential lifecycle.
 *
 * @property transport Transport used for authentication calls.
 * @property vault Credential storage.
 * @property clock Clock used for expiration decisions.
 * @property accessTokenLeeway Access-token window that triggers a preemptive refresh.
 */
class AuthSessionManager(
    private val transport: AuthTransport,
    internal val vault: AuthCredentialVault,
    private val clock: Clock,
    private val accessTokenLeeway: Duration,
) {
    
    /** Returns the account/session identity required by deletion. */
    suspend fun currentDeletionBinding(): AccountDeletionBinding {
        val session = sessionWithoutRefreshing()
        return AccountDeletionBinding(
            accountId = session.accountId,
            userId = session.userId,
            deviceId = session.deviceId,
            sessionRevision = session.revision,
        )
    }
    
    /** Issues a credential for the current account/device/access-token revision. */
    suspend fun deletionCredential(expectedBinding: AccountDeletionBinding): AccountDeletionCredential {
        val session = sessionWithoutRefreshing()
        return makeDeletionCredential(session, expectedBinding)
    }
    
    /**
     * Refreshes only the current generation's access token before replay.
     *
     * @throws AuthSessionManagerException when deletion context changed or refresh is unsafe.
     */
    @Throws(AuthSessionManagerException::class)
    suspend fun replacementDeletionCredential(
        afterUnauthorized: AccountDeletionCredential,
    ): AccountDeletionCredential {
        val session = sessionWithoutRefreshing()
        val observed = makeDeletionCredential(session, afterUnauthorized.binding)
        // A different session instance means the credential belongs to another sign-in, so it
        // cannot be replayed even if the generations match.
        if (observed.sessionRevision.sessionInstanceId !=
            afterUnauthorized.sessionRevision.sessionInstanceId
        ) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
        }
    
        if (observed.sessionRevision != afterUnauthorized.sessionRevision) {
            // Only a strictly newer generation counts as a rotation done by another operation; an
            // equal or older one means this credential was superseded.
            if (observed.sessionRevision.generation <= afterUnauthorized.sessionRevision.generation) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
            }
            // Another operation already completed rotation; retry with
            // the newer credential instead of forcing a duplicate refresh.
            return observed
        }
    
        // A refresh is attempted only while the refresh token is still valid at this instant.
        if (session.refreshTokenExpiresAt.isAfter(clock.instant())) {
            startRefresh(session)
        } else {
            requireLogin(session, AuthRequiresLoginReason.INACTIVITY_EXPIRED)
        }
    
        // Reloads the session after refresh and rebuilds against the original binding, so the new
        // credential keeps the same account and device identity.
        return makeDeletionCredential(
            sessionWithoutRefreshing(),
            afterUnauthorized.binding,
        )
    }
    
    /**
     * Validates that credential's current active generation and access-token
     * boundary without refreshing an otherwise usable token.
     */
    suspend fun validateCurrentDeletionBinding(credential: AccountDeletionCredential) {
        val session = sessionWithoutRefreshing()
        // The result is discarded; only the outcome of building it against the binding matters.
        makeDeletionCredential(session, credential.binding)
    }
    
    /** Revokes the active access token remotely and clears the local credentials. */
    private suspend fun performLogout()  {
        val snapshot = vault.load()
        val active = when (val state = snapshot.state) {
    
            AuthCredentialState.SignedOut -> return
            is AuthCredentialState.RequiresLogin -> {
                // No revision check is needed because no token from this state is sent remotely.
                vault.signOut(expectedRevision = null)
                return
            }
    
            is AuthCredentialState.Active -> state.session
        }
    
        // Credentials whose device differs from this installation are not used for logout; the
        // session is forced to require login instead.
        if (active.deviceId != snapshot.installationId) {
            persistRequiresLoginOrFailClosed(active, reason = null)
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
        }
    
        val now = clock.instant()
        // The token is treated as expired if it lapses within the leeway. With a 60 s leeway, a
        // token expiring 30 s from now is refreshed first.
        val usableActive = if (!active.accessTokenExpiresAt.isAfter(now.plus(accessTokenLeeway))) {
            if (!active.refreshTokenExpiresAt.isAfter(now)) {
                persistRequiresLoginOrFailClosed(
                    active,
                    AuthRequiresLoginReason.INACTIVITY_EXPIRED,
                )
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
            }
            performRefresh(active)
        } else {
            active
        }
    
        try {
            transport.logout(usableActive.accessToken)
        } catch (_: AuthTransportException.Unauthorized) {
            // An unauthorized response counts as a completed remote logout. Local
            // credentials must still be removed if they are unchanged.
        }
        try {
            // Clears only the revision used for the remote logout; a concurrent rotation leaves
            // the newer credentials in place.
            vault.signOut(expectedRevision = usableActive.revision)
        } catch (error: AuthCredentialVaultException) {
            if (error.kind == AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
            }
            throw error
        }
    }
}
