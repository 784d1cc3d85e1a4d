package app.velvitix.core.auth.session

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

class AuthSessionManager internal constructor(
    private val vault: AuthCredentialVault,
    private val generateId: () -> UUID,
    private val flightScope: CoroutineScope,
) {
    private val mutex = Mutex()
    /**
     * Replay of 1, seeded below, gives every new collector one change signal at once; DROP_OLDEST
     * means tryEmit never fails and bursts collapse into one pending signal.
     */
    private val mutableStateChanges = MutableSharedFlow<Unit>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    ).apply {
        tryEmit(Unit)
    }
    private var deniedSession: DeniedSession? = null
    private var stateLoadFlight: StateLoadFlight? = null
    private var loginFlight: LoginFlight? = null
    private var registrationSubmissionFlight: KeyedFlight<AuthPendingRegistrationView>? = null
    private var registrationConfirmFlight: KeyedFlight<AuthRegistrationSetupView>? = null
    private var accountCreationFlight: KeyedFlight<AuthSessionView>? = null
    private var refreshFlight: Flight<StoredAuthSession>? = null
    private var logoutFlight: Flight<Unit>? = null
    private var transitionEpoch = 0L

    internal class Flight<Value>(
        val id: UUID,
        val deferred: Deferred<Value>,
    )

    private class KeyedFlight<Value>(
        val id: UUID,
        val registrationKey: UUID,
        val deferred: Deferred<Value>,
    )

    internal class LoginFlight(
        val id: UUID,
        val intent: LoginIntent,
        val deferred: Deferred<StoredAuthSession>,
    )

    private class StateLoadFlight(
        val id: UUID,
        val transitionEpoch: Long,
        val deferred: Deferred<AuthCredentialSnapshot>,
    )

    // Caller holds [mutex]; the load clears its own flight once it has finished, successfully or not.
    private fun startStateLoadIfNeededLocked(): StateLoadFlight {
        /**
         * Concurrent callers share the load already in progress instead of reading the vault
         * again.
         */
        stateLoadFlight?.let { return it }
        val id = generateId()
        val deferred = flightScope.async {
            try {
                vault.load()
            } finally {
                mutex.withLock {
                    // Clears only its own flight, so a load that finishes late cannot drop a newer
                    // flight stored after it.
                    if (stateLoadFlight?.id == id) {
                        stateLoadFlight = null
                    }
                }
            }
        }
        /**
         * Captures the epoch current when the load started, so it can be told apart from loads
         * started after a later transition.
         */
        val flight = StateLoadFlight(id, transitionEpoch, deferred)
        stateLoadFlight = flight
        return flight
    }

    private suspend fun awaitStateLoad(flight: StateLoadFlight): AuthCredentialSnapshot =
        awaitFlightResult(flight.deferred)

    // A shared flight may complete after the caller was cancelled; surface that cancellation here.
    private suspend fun <Value> awaitFlightResult(deferred: Deferred<Value>): Value {
        val result = deferred.await()
        coroutineContext.ensureActive()
        return result
    }

    private suspend fun failClosed(
        session: StoredAuthSession,
        reason: AuthRequiresLoginReason,
    ) {
        mutex.withLock {
            deniedSession = DeniedSession(session.revision, reason)
            // The epoch bump leaves every state load started before this denial with an older
            // epoch.
            transitionEpoch += 1
        }
        persistRequiresLoginClearingDenied(session, reason)
        mutableStateChanges.tryEmit(Unit)
    }

    /**
     * Returns the first flight in this fixed order, or null when no transition is in flight.
     */
    private fun anyTransitionFlightLocked(): Deferred<*>? =
        registrationSubmissionFlight?.deferred
            ?: registrationConfirmFlight?.deferred
            ?: accountCreationFlight?.deferred
            ?: loginFlight?.deferred
            ?: refreshFlight?.deferred
            ?: logoutFlight?.deferred

    /**
     * Same steps as failClosed, then always throws REQUIRES_LOGIN.
     */
    private suspend fun requireLogin(
        session: StoredAuthSession,
        reason: AuthRequiresLoginReason,
    ): Nothing {
        mutex.withLock {
            deniedSession = DeniedSession(session.revision, reason)
            transitionEpoch += 1
        }
        persistRequiresLoginClearingDenied(session, reason)
        mutableStateChanges.tryEmit(Unit)
        throw AuthSessionManagerException(
            AuthSessionManagerException.Kind.REQUIRES_LOGIN,
        )
    }
}
