package app.velvitix.core.auth.session

import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AuthSessionManager {
    private val mutex = Mutex()
    private var logoutFlight: Flight<Unit>? = null
    private var loginFlight: LoginFlight? = null
    private var accountCreationFlight: KeyedFlight<AuthSessionView>? = null
    private var registrationConfirmFlight: KeyedFlight<AuthRegistrationSetupView>? = null
    private var pendingLoginPersistence: PendingLoginPersistence? = null
    private var refreshFlight: Flight<StoredAuthSession>? = null
    private var transitionEpoch: Long = 0
    private var deniedSession: DeniedSession? = null

    internal class Flight<Value>(
        val id: UUID,
        val deferred: Deferred<Value>
    )

    private class StateLoadFlight(
        val id: UUID,
        val transitionEpoch: Long,
        val deferred: Deferred<AuthCredentialSnapshot>
    )

    companion object {
        fun view(session: StoredAuthSession): AuthSessionView =
            AuthSessionView(
                userId = session.userId,
                accountId = session.accountId,
                deviceId = session.deviceId,
                email = session.email,
                accessTokenExpiresAt = session.accessTokenExpiresAt,
                refreshTokenExpiresAt = session.refreshTokenExpiresAt,
                generation = session.generation
            )

        fun normalizeEmail(email: String): String = email.trim().lowercase()
    }

    /**
     * Returns the stored session without starting a refresh, retrying until no transition overlaps
     * the load.
     */
    private suspend fun sessionWithoutRefreshing(): StoredAuthSession {
        while (true) {
            val activeRefresh = mutex.withLock {
                // Transitions other than a refresh fail fast with SESSION_TRANSITION_IN_PROGRESS.
                // Only a running refresh is waited for.
                if (accountCreationFlight != null || registrationConfirmFlight != null ||
                    pendingLoginPersistence != null || loginFlight != null || logoutFlight != null
                ) {
                    throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                }
                refreshFlight?.deferred
            }
            if (activeRefresh != null) {
                // The refresh outcome is ignored, whether success or failure. The loop re-checks
                // state and loads again.
                runCatching { activeRefresh.await() }
                continue
            }
            val session = loadActiveSession()
            // Only hand out the session if no transition started while it was loading.
            val stabilized = mutex.withLock {
                refreshFlight == null && accountCreationFlight == null &&
                    registrationConfirmFlight == null && pendingLoginPersistence == null &&
                    loginFlight == null && logoutFlight == null
            }
            if (stabilized) return session
        }
    }

    private suspend fun loadActiveSession(): StoredAuthSession {
        while (true) {
            val flight = mutex.withLock { startStateLoadIfNeededLocked() }
            val snapshot = awaitStateLoad(flight)
            // A transition since the load started makes the snapshot stale; wait for any refresh and reload.
            val (transitionChanged, activeRefresh) = mutex.withLock {
                val changed = transitionEpoch != flight.transitionEpoch
                // The refresh handle is only needed when the epoch changed.
                changed to if (changed) refreshFlight?.deferred else null
            }
            if (transitionChanged) {
                runCatching { activeRefresh?.await() }
                continue
            }
            val session = when (val state = snapshot.state) {
                is AuthCredentialState.Active -> state.session
                AuthCredentialState.SignedOut -> throw AuthSessionManagerException(AuthSessionManagerException.Kind.SIGNED_OUT)
                is AuthCredentialState.RequiresLogin -> throw AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
            }
            // A session whose device id differs from the snapshot's installation id is passed to
            // failClosed and reported as REQUIRES_LOGIN instead of being used.
            if (session.deviceId != snapshot.installationId) {
                failClosed(session, null)
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
            }
            val denied = mutex.withLock { deniedSession }
            // A null deniedSession never matches, so only a session whose revision was marked
            // denied is rejected. Any other revision is returned as is.
            if (denied?.revision != session.revision) {
                return session
            }
            failClosed(session, denied.reason)
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
        }
    }
}
