package app.velvitix.core.auth.session

import java.time.Clock
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AuthSessionManager(
    internal val vault: AuthCredentialVault,
    private val clock: Clock
) {
    private val mutex = Mutex()
    private var accountCreationFlight: KeyedFlight<AuthSessionView>? = null
    private var stateLoadFlight: StateLoadFlight? = null
    private var loginFlight: LoginFlight? = null
    private var logoutFlight: Flight<Unit>? = null
    private var pendingLoginPersistence: PendingLoginPersistence? = null
    private var refreshFlight: Flight<StoredAuthSession>? = null
    private var registrationConfirmFlight: KeyedFlight<AuthRegistrationSetupView>? = null

    internal suspend fun persistPendingLogin(candidate: PendingLoginPersistence): StoredAuthSession {
        mutex.withLock {
            // Checked under the lock, but the vault write runs outside it, so another attempt can
            // replace the candidate while saving; the clears below only drop it if it is still
            // this candidate.
            if (pendingLoginPersistence != candidate) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
            }
        }
        try {
            vault.saveActiveSession(candidate.session, null)
        } catch (error: AuthCredentialVaultException) {
            // Only a revision mismatch is recovered here; any other vault failure propagates
            // unchanged.
            if (error.kind != AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH) throw error
            // The vault may already hold this session; accept it only if it is still the active one.
            val persisted = runCatching { vault.load() }
                .getOrNull()
                ?.let { it.state as? AuthCredentialState.Active }
            mutex.withLock {
                if (pendingLoginPersistence == candidate) pendingLoginPersistence = null
            }
            // A failed reload yields null and is treated as not matching, so the call reports it
            // was superseded.
            if (persisted?.session == candidate.session) return persisted.session
            throw AuthSessionManagerException(
                AuthSessionManagerException.Kind.OPERATION_SUPERSEDED
            )
        }
        mutex.withLock {
            if (pendingLoginPersistence == candidate) pendingLoginPersistence = null
        }
        return candidate.session
    }

    @Throws(AuthSessionManagerException::class)
    suspend fun refreshSession(): AuthSessionView {
        while (true) {
            val activeRefresh: Flight<StoredAuthSession>?
            val activeStateLoad: StateLoadFlight?
            mutex.withLock {
                // Refresh is refused, not queued, while any other session transition is running.
                if (accountCreationFlight != null || registrationConfirmFlight != null ||
                    pendingLoginPersistence != null || loginFlight != null || logoutFlight != null
                ) {
                    throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS
                    )
                }
                activeRefresh = refreshFlight
                // A state load is only waited on when no refresh is in flight; joining an existing
                // refresh takes priority.
                activeStateLoad = if (activeRefresh == null) stateLoadFlight else null
            }
            if (activeRefresh != null) {
                return view(awaitFlightResult(activeRefresh.deferred))
            }
            if (activeStateLoad != null) {
                awaitStateLoad(activeStateLoad)
                // Loop so all checks run again against the state the finished load left behind.
                continue
            }

            val session = loadActiveSession()
            val pendingRefresh: Flight<StoredAuthSession>?
            mutex.withLock {
                pendingRefresh = refreshFlight
                if (pendingRefresh == null &&
                    (
                        accountCreationFlight != null || registrationConfirmFlight != null ||
                            pendingLoginPersistence != null || loginFlight != null || logoutFlight != null
                     )
                ) {
                    throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS
                    )
                }
            }
            if (pendingRefresh != null) {
                return view(awaitFlightResult(pendingRefresh.deferred))
            }
            // An expiry equal to the current instant already counts as expired.
            if (!session.refreshTokenExpiresAt.isAfter(clock.instant())) {
                requireLogin(session, AuthRequiresLoginReason.INACTIVITY_EXPIRED)
            }
            return view(startRefresh(session))
        }
    }
    private class StateLoadFlight(
        val id: UUID,
        val transitionEpoch: Long,
        val deferred: Deferred<AuthCredentialSnapshot>
    )

    internal class Flight<Value : Any>(
        val id: UUID,
        val deferred: Deferred<Value>
    )

    companion object {
        fun view(session: StoredAuthSession): AuthSessionView {
            return AuthSessionView(
                userId = session.userId,
                accountId = session.accountId,
                deviceId = session.deviceId,
                email = session.email,
                accessTokenExpiresAt = session.accessTokenExpiresAt,
                refreshTokenExpiresAt = session.refreshTokenExpiresAt,
                generation = session.generation
            )
        }

        fun normalizeEmail(email: String): String = email.trim().lowercase()
    }

}
