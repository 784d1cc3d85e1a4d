package app.velvitix.core.auth.session

import app.velvitix.core.auth.transport.AuthTransport
import java.time.Clock
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AuthSessionManager(
    private val transport: AuthTransport,
    internal val vault: AuthCredentialVault,
    externalScope: CoroutineScope,
    private val clock: Clock,
    private val generateId: () -> UUID = { UUID.randomUUID() },
    accessTokenLeeway: Duration = Duration.ofSeconds(60),
) {
    // A negative leeway is clamped to zero.
    private val accessTokenLeeway = if (accessTokenLeeway.isNegative) Duration.ZERO else accessTokenLeeway

    // Flights run as children of a SupervisorJob under the external scope's job. One failed flight
    // does not cancel its siblings or the external scope, and cancelling the external scope
    // cancels every flight.
    private val flightScope = CoroutineScope(
        externalScope.coroutineContext + SupervisorJob(externalScope.coroutineContext[Job]),
    )
    private val mutex = Mutex()
    // With one buffered slot and DROP_OLDEST, emitting never suspends. A burst of changes
    // collapses into at most one pending Unit, which is enough because collectors re-read through
    // loadState.
    private val mutableStateChanges = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private var accountCreationFlight: KeyedFlight<AuthSessionView>? = null
    private var deniedSession: DeniedSession? = null
    private var loginFlight: LoginFlight? = null
    private var logoutFlight: Flight<Unit>? = null
    private var pendingLoginPersistence: PendingLoginPersistence? = null
    private var refreshFlight: Flight<StoredAuthSession>? = null
    private var registrationConfirmFlight: KeyedFlight<AuthRegistrationSetupView>? = null
    private var registrationSubmissionFlight: KeyedFlight<AuthPendingRegistrationView>? = null
    private var stateLoadFlight: StateLoadFlight? = null
    private var transitionEpoch = 0L
    private val registrationRecords = mutableMapOf<UUID, RegistrationRecord>()

    /** Signals state changes; call [loadState] to read the current state. */
    val stateChanges: SharedFlow<Unit> = mutableStateChanges

    suspend fun loadState(): AuthSessionState {
        while (true) {
            val transition = mutex.withLock { anyTransitionFlightLocked() }
            if (transition != null) {
                // Wait for the running transition, then start over; only cancellation is propagated.
                runCatching { transition.await() }.exceptionOrNull()?.let { if (it is CancellationException) throw it }
                continue
            }
            val flight = mutex.withLock { startStateLoadIfNeededLocked() }
            val snapshot = awaitStateLoad(flight)
            // A transition may start or finish while the snapshot is read. The snapshot is
            // returned only if the epoch is unchanged and no transition is running; otherwise the
            // loop reads again, so state from before a login or logout is never reported after it.
            val completeWithoutInterruption = mutex.withLock {
                transitionEpoch == flight.transitionEpoch && anyTransitionFlightLocked() == null
            }
            if (!completeWithoutInterruption) continue
            return when (val currentState = snapshot.state) {
                AuthCredentialState.SignedOut -> {
                    val registration = snapshot.pendingRegistration
                    if (registration != null && !snapshot.hasAccountAssociation) {
                        AuthSessionState.RegistrationPendingConfirmation(
                            mutex.withLock { hydratedPendingRegistrationLocked(registration) },
                        )
                    } else {
                        AuthSessionState.SignedOut(!snapshot.hasAccountAssociation)
                    }
                }
                is AuthCredentialState.RequiresLogin -> AuthSessionState.RequiresLogin(currentState.reason)
                is AuthCredentialState.Active -> {
                    val session = currentState.session
                    // A session whose deviceId differs from this installation is failed closed and
                    // reported as RequiresLogin with no reason.
                    if (session.deviceId != snapshot.installationId) {
                        failClosed(session, reason = null)
                        AuthSessionState.RequiresLogin(null)
                    } else {
                        val denial = mutex.withLock { deniedSession }
                        // A denial applies only to the exact session revision it was recorded for.
                        // A newer revision stays authenticated.
                        if (denial?.revision == session.revision) {
                            failClosed(session, denial.reason)
                            AuthSessionState.RequiresLogin(denial.reason)
                        } else {
                            AuthSessionState.Authenticated(view(session))
                        }
                    }
                }
            }
        }
    }

    private class StateLoadFlight(val id: UUID, val transitionEpoch: Long, val deferred: Deferred<AuthCredentialSnapshot>)

    internal class Flight<Value>(val id: UUID, val deferred: Deferred<Value>)
    private class KeyedFlight<Value>(val id: UUID, val registrationKey: UUID, val deferred: Deferred<Value>)
    internal class LoginFlight(val id: UUID, val intent: LoginIntent, val deferred: Deferred<StoredAuthSession>)

    companion object {
        fun view(session: StoredAuthSession) = AuthSessionView(
            userId = session.userId,
            accountId = session.accountId,
            deviceId = session.deviceId,
            email = session.email,
            accessTokenExpiresAt = session.accessTokenExpiresAt,
            refreshTokenExpiresAt = session.refreshTokenExpiresAt,
            generation = session.generation,
        )

        fun normalizeEmail(email: String) = email.trim().lowercase()
    }
}
