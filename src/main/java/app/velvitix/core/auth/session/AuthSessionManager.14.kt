package app.velvitix.core.auth.session

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class AuthSessionManager(
    private val vault: AuthCredentialVault,
    private val generateId: () -> UUID,
    private val flightScope: CoroutineScope,
) {
    private var accountCreationFlight: KeyedFlight<AuthSessionView>? = null
    private var deniedSession: DeniedSession? = null
    private var loginFlight: LoginFlight? = null
    private var logoutFlight: Flight<Unit>? = null
    private var pendingLoginPersistence: PendingLoginPersistence? = null
    private var refreshFlight: Flight<StoredAuthSession>? = null
    private var registrationConfirmFlight: KeyedFlight<AuthRegistrationSetupView>? = null
    private var stateLoadFlight: StateLoadFlight? = null
    private var transitionEpoch: Long = 0L
    private val mutex = Mutex()
    private val registrationRecords = mutableMapOf<UUID, RegistrationRecord>()

    /**
     * With one buffer slot and DROP_OLDEST, tryEmit never suspends or fails. Bursts collapse into
     * one signal, and with no replay a late collector sees none.
     */
    private val mutableStateChanges = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    public suspend fun resetUnreadableSession() {
        val target: Flight<Unit>?
        val attachTo: Deferred<*>?
        mutex.withLock {
            if (
                accountCreationFlight != null ||
                registrationConfirmFlight != null ||
                pendingLoginPersistence != null ||
                loginFlight != null
            ) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
            }
            // If a logout, state load or refresh is already running, wait for it instead of
            // starting a second reset. Checked in that order.
            val logout = logoutFlight
            if (logout != null) {
                target = null
                attachTo = logout.deferred
            } else {
                val stateLoad = stateLoadFlight
                if (stateLoad != null) {
                    target = null
                    attachTo = stateLoad.deferred
                } else {
                    val refresh = refreshFlight
                    if (refresh != null) {
                        target = null
                        attachTo = refresh.deferred
                    } else {
                        target = startLogoutLocked { vault.resetUnreadableCredentialState() }
                        attachTo = null
                    }
                }
            }
        }
        if (target != null) {
            awaitFlightResult(target.deferred)
        } else {
            try {
                attachTo?.await()
            } catch (_: Throwable) {
                // The outcome of a flight that was already running is ignored here.
            }
        }
        // Cleared after waiting, even if the awaited flight failed.
        mutex.withLock {
            registrationRecords.clear()
            pendingLoginPersistence = null
            deniedSession = null
        }
    }

    // Must be called while holding the mutex.
    private fun startLogoutLocked(operation: suspend () -> Unit): Flight<Unit> {
        val id = generateId()
        // Each new logout advances the epoch, so a state load that recorded an earlier epoch can
        // be told apart as begun before this transition.
        transitionEpoch += 1
        val deferred = flightScope.async {
            try {
                operation()
            } finally {
                // Runs in finally, so the slot is freed and listeners are signalled even when the
                // operation fails or is cancelled.
                settleLogout(id)
            }
        }
        val flight = Flight(id, deferred)
        logoutFlight = flight
        return flight
    }

    private suspend fun settleLogout(flightId: UUID) {
        mutex.withLock {
            // Only the flight that is settling may clear the slot. An older logout finishing late
            // must not clear a newer one that replaced it.
            if (logoutFlight?.id == flightId) {
                logoutFlight = null
            }
        }
        mutableStateChanges.tryEmit(Unit)
    }

    public companion object {
        public fun view(session: StoredAuthSession): AuthSessionView = AuthSessionView(
            userId = session.userId,
            accountId = session.accountId,
            deviceId = session.deviceId,
            email = session.email,
            accessTokenExpiresAt = session.accessTokenExpiresAt,
            refreshTokenExpiresAt = session.refreshTokenExpiresAt,
            generation = session.generation,
        )

        public fun normalizeEmail(email: String): String = email.trim().lowercase()
    }

    internal class Flight<Value>(
        val id: UUID,
        val deferred: Deferred<Value>,
    )

    private class StateLoadFlight(
        val id: UUID,
        val transitionEpoch: Long,
        val deferred: Deferred<AuthCredentialSnapshot>,
    )
}
