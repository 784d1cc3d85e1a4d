package app.velvitix.core.auth.session

import app.velvitix.core.auth.transport.AuthSessionResponse
import java.time.Clock
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AuthSessionManager private constructor(
    private val config: AuthSessionManagerConfig,
    private val api: AuthSessionApi,
    private val vault: AuthCredentialVault,
    private val dependencies: AuthApiClientDependencies,
) {

    constructor(
        config: AuthSessionManagerConfig,
        api: AuthSessionApi,
        vault: AuthCredentialVault,
    ) : this(config, api, vault, DefaultAuthApiClientDependencies)

    private val clock: Clock = Clock.systemUTC()
    private val mutex = Mutex()
    /**
     * Read and written only while holding mutex.
     */
    private var deniedSession: DeniedSession? = null

    private data class DeniedSession(
        val revision: AuthSessionRevision,
        val reason: AuthRequiresLoginReason?,
    )

    /**
     * After a successful write or a revision mismatch, no in-memory denial is needed. After any
     * other vault failure, deniedSession is left unchanged.
     */
    private suspend fun persistRequiresLoginClearingDenied(
        session: StoredAuthSession,
        reason: AuthRequiresLoginReason,
    ) {
        try {
            vault.markRequiresLogin(
                expectedRevision = session.revision,
                reason = reason,
            )
            mutex.withLock {
                deniedSession = null
            }
        } catch (error: AuthCredentialVaultException) {
            // A newer session replaced this one; any other vault failure is ignored.
            if (error.kind == AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH) {
                mutex.withLock {
                    deniedSession = null
                }
            }
        }
    }

    /**
     * Unlike the method above, a superseded revision is surfaced as OPERATION_SUPERSEDED instead
     * of being swallowed.
     */
    private suspend fun persistRequiresLoginOrFailClosed(
        session: StoredAuthSession,
        reason: AuthRequiresLoginReason,
    ) {
        try {
            vault.markRequiresLogin(
                expectedRevision = session.revision,
                reason = reason,
            )
        } catch (error: AuthCredentialVaultException) {
            if (error.kind == AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
            }
            // The vault could not record the state, so the denial is kept in memory instead.
            mutex.withLock {
                // The denial is tied to this revision, so it does not apply to a session stored
                // later under a different revision.
                deniedSession = DeniedSession(
                    revision = session.revision,
                    reason = reason,
                )
            }
        }
    }

    private fun makeLoginSession(
        response: AuthSessionResponse,
        email: String,
        installationId: UUID,
        sessionInstanceId: UUID,
    ): StoredAuthSession {
        // The server must echo this installation's id. Otherwise the tokens belong to another
        // device and are refused.
        if (response.deviceId != installationId) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.INVALID_SESSION_RESPONSE)
        }
        validateExpiries(response)
        return try {
            // A fresh login always starts the generation count at 1.
            StoredAuthSession(
                email = email,
                accessToken = response.accessToken,
                refreshToken = response.refreshToken,
                accessTokenExpiresAt = response.accessTokenExpiresAt,
                refreshTokenExpiresAt = response.refreshTokenExpiresAt,
                userId = response.userId,
                accountId = response.accountId,
                deviceId = response.deviceId,
                sessionInstanceId = sessionInstanceId,
                generation = 1,
            )
        } catch (_: StoredAuthSessionValidationException) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.INVALID_SESSION_RESPONSE)
        }
    }

    private fun makeRefreshSuccessor(
        response: AuthSessionResponse,
        predecessor: StoredAuthSession,
    ): StoredAuthSession {
        // A refresh may rotate tokens and expiries but never change who or which device the
        // session belongs to.
        if (
            response.userId != predecessor.userId ||
            response.accountId != predecessor.accountId ||
            response.deviceId != predecessor.deviceId
        ) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.INVALID_SESSION_RESPONSE)
        }
        validateExpiries(response)
        // Checked before building the successor, because generation + 1 on Long.MAX_VALUE would
        // wrap to a negative value and break generation ordering.
        if (predecessor.generation == Long.MAX_VALUE) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.GENERATION_OVERFLOW)
        }
        return try {
            // Email and sessionInstanceId carry over unchanged, so the successor stays in the same
            // session lineage.
            StoredAuthSession(
                email = predecessor.email,
                accessToken = response.accessToken,
                refreshToken = response.refreshToken,
                accessTokenExpiresAt = response.accessTokenExpiresAt,
                refreshTokenExpiresAt = response.refreshTokenExpiresAt,
                userId = response.userId,
                accountId = response.accountId,
                deviceId = response.deviceId,
                sessionInstanceId = predecessor.sessionInstanceId,
                generation = predecessor.generation + 1,
            )
        } catch (_: StoredAuthSessionValidationException) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.INVALID_SESSION_RESPONSE)
        }
    }

    /**
     * Access expiry must be strictly after now, and refresh expiry strictly after access expiry.
     * Equal instants are rejected too.
     */
    private fun validateExpiries(response: AuthSessionResponse) {
        val now = clock.instant()
        if (
            !response.accessTokenExpiresAt.isAfter(now) ||
            !response.refreshTokenExpiresAt.isAfter(response.accessTokenExpiresAt)
        ) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.INVALID_SESSION_RESPONSE)
        }
    }

    companion object {
        fun view(session: StoredAuthSession): AuthSessionView =
            AuthSessionView(
                userId = session.userId,
                accountId = session.accountId,
                deviceId = session.deviceId,
                email = session.email,
                accessTokenExpiresAt = session.accessTokenExpiresAt,
                refreshTokenExpiresAt = session.refreshTokenExpiresAt,
                generation = session.generation,
            )

        /**
         * Locale.ROOT keeps lowercasing independent of the device locale. For example, "
         * User@Host " becomes "user@host".
         */
        fun normalizeEmail(email: String): String =
            email.trim().lowercase(Locale.ROOT)
    }

    private class Flight<Value>(
        val id: UUID,
        val deferred: Deferred<Value>,
    )

    private class KeyedFlight<Value>(
        val id: UUID,
        val registrationKey: UUID,
        val deferred: Deferred<Value>,
    )

    private data class LoginIntent(
        val email: String,
        val password: String,
        val device: AuthDeviceMetadata,
        val registeredIdentity: RegisteredAccountIdentity?,
    )

    private class LoginFlight(
        val id: UUID,
        val intent: LoginIntent,
        val deferred: Deferred<StoredAuthSession>,
    )
}
