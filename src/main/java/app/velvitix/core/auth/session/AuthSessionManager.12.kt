package app.velvitix.core.auth.session

import app.velvitix.core.auth.transport.AuthTransport
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AuthSessionManager(
    private val transport: AuthTransport,
    internal val vault: AuthCredentialVault,
) {
    private var deniedSession: DeniedSession? = null
    private val mutex = Mutex()

    companion object {
        fun view(session: StoredAuthSession): AuthSessionView {
            return AuthSessionView(
                session.userId,
                session.accountId,
                session.deviceId,
                session.email,
                session.accessTokenExpiresAt,
                session.refreshTokenExpiresAt,
                session.generation,
            )
        }

        // Locale.ROOT keeps lowercasing the same whatever the device locale is.
        fun normalizeEmail(email: String): String = email.trim().lowercase(Locale.ROOT)
    }

    private suspend fun performRefresh(session: StoredAuthSession): StoredAuthSession {
        try {
            // The marker is written before the request is sent, so an interrupted refresh still
            // leaves a record that the refresh token may already be spent. A revision mismatch
            // means another operation replaced the session first.
            vault.markRefreshUncertain(session.revision)
        } catch (e: AuthCredentialVaultException) {
            if (e.kind == AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
            }
            throw e
        }

        val successor: StoredAuthSession
        try {
            val response = transport.refresh(session.refreshToken)
            successor = makeRefreshSuccessor(response, session)
            // The successor is saved only if the stored session still has the revision that was
            // refreshed.
            vault.saveActiveSession(successor, session.revision)
        } catch (e: Throwable) {
            when (AuthRefreshFailureClassifier.classify(e)) {
                AuthRefreshFailure.NOT_DELIVERED -> {
                    // The request never reached the server, so the old session is still valid.
                    try {
                        vault.clearRefreshUncertainty(session.revision)
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (clearFailure: Exception) {
                        // If the marker cannot be cleared, the session is closed without a reason
                        // instead of staying marked uncertain.
                        throw closeUncertainRefresh(session.revision, null)
                    }
                    throw e
                }
                AuthRefreshFailure.REJECTED ->
                    throw closeUncertainRefresh(session.revision, AuthRequiresLoginReason.SESSIONS_REVOKED)
                AuthRefreshFailure.AMBIGUOUS ->
                    throw closeUncertainRefresh(session.revision, null)
            }
        }

        // The successor is already saved; failing to clear the marker is not fatal.
        runCatching {
            vault.clearRefreshUncertainty(session.revision)
        }
        return successor
    }

    /**
     * This returns the exception instead of throwing it, so every call site reads as `throw
     * closeUncertainRefresh(...)`.
     */
    private suspend fun closeUncertainRefresh(
        revision: AuthSessionRevision,
        reason: AuthRequiresLoginReason?,
    ): AuthSessionManagerException {
        try {
            vault.markRequiresLogin(revision, reason)
            return AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
        } catch (e: AuthCredentialVaultException) {
            if (e.kind == AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH) {
                return AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
            }
            // The vault could not persist the denial, so remember it in memory.
            mutex.withLock {
                deniedSession = DeniedSession(revision, reason)
            }
            return AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
        }
    }
}
