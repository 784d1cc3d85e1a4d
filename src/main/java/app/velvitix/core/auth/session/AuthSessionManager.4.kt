package app.velvitix.core.auth.session

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file is part 4 of 20 of the AuthSessionManager class. It shows the class state,
// the flight holders, and the part that settles registration submissions and confirms
// registrations. The class members used here, declared in other parts:
//   private suspend fun runRegistrationConfirm(key: UUID, attempt: AuthRegistrationAttempt, email: String, pendingId: UUID, code: String): AuthRegistrationSetupView
//   private suspend fun settleRegistrationConfirm(flightId: UUID, key: UUID)
//   private suspend fun awaitStateLoad(flight: StateLoadFlight): AuthCredentialSnapshot
//   private suspend fun <Value> awaitFlightResult(deferred: Deferred<Value>): Value
//   class Flight<Value>
//   class LoginFlight
//   private class RegistrationRecord
class AuthSessionManager(
    private val mutex: Mutex = Mutex(),
    private val flightScope: CoroutineScope,
    private val generateId: () -> UUID
) {

    private var accountCreationFlight: KeyedFlight<AuthSessionView>? = null
    private var loginFlight: LoginFlight? = null
    private var logoutFlight: Flight<Unit>? = null
    private var refreshFlight: Flight<StoredAuthSession>? = null
    private var registrationConfirmFlight: KeyedFlight<AuthRegistrationSetupView>? = null
    private var registrationSubmissionFlight: KeyedFlight<AuthPendingRegistrationView>? = null
    private var stateLoadFlight: StateLoadFlight? = null
    private var transitionEpoch: Long = 0L
    private val registrationRecords: MutableMap<UUID, RegistrationRecord>
    private val mutableStateChanges: MutableSharedFlow<Unit>

    suspend fun confirmRegistration(
        attempt: AuthRegistrationAttempt,
        code: String
    ): AuthRegistrationSetupView {
        // Loops only after waiting on a state load; every other path returns or throws.
        while (true) {
            val key = attempt.idempotencyKey
            var flight: KeyedFlight<AuthRegistrationSetupView>? = null
            var loadFlight: StateLoadFlight? = null
            var ready: AuthRegistrationSetupView? = null
            mutex.withLock {
                val active = registrationConfirmFlight
                if (active != null) {
                    // A confirm for another attempt is already running, so this call is refused
                    // instead of queued; the same key joins the running flight, so repeated calls
                    // share one result.
                    if (active.registrationKey != key) {
                        throw AuthSessionManagerException(
                            AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS
                        )
                    }
                    flight = active
                    return@withLock
                }
                if (
                    registrationSubmissionFlight != null ||
                    accountCreationFlight != null ||
                    loginFlight != null ||
                    refreshFlight != null ||
                    logoutFlight != null
                ) {
                    throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS
                    )
                }
                // A state load in progress must finish first; it is awaited outside the lock and
                // the loop then re-checks everything from the start.
                stateLoadFlight?.let {
                    loadFlight = it
                    return@withLock
                }

                val record = registrationRecords[key]
                    ?: throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind.REGISTRATION_ATTEMPT_NOT_FOUND
                    )
                val pendingId = record.pendingId
                    ?: throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind.REGISTRATION_NOT_SUBMITTED
                    )
                // Setup already exists, so the confirmed view is returned without starting a
                // second confirm.
                if (record.setup != null) {
                    ready = AuthRegistrationSetupView(attempt, record.email)
                    return@withLock
                }
                flight = startRegistrationConfirmLocked(
                    key, attempt, record.email, pendingId, code
                )
            }
            ready?.let { return it }
            flight?.let { return awaitFlightResult(it.deferred) }
            loadFlight?.let { awaitStateLoad(it) }
        }
    }

    /**
     * Called only while holding mutex, because it changes transitionEpoch and
     * registrationConfirmFlight.
     */
    private fun startRegistrationConfirmLocked(
        key: UUID,
        attempt: AuthRegistrationAttempt,
        email: String,
        pendingId: UUID,
        code: String
    ): KeyedFlight<AuthRegistrationSetupView> {
        val id = generateId()
        transitionEpoch += 1L
        // Runs in flightScope rather than the caller's scope, so the work is not tied to the
        // coroutine that started it.
        val deferred = flightScope.async {
            try {
                val view = runRegistrationConfirm(key, attempt, email, pendingId, code)
                settleRegistrationConfirm(id, key)
                view
            } catch (e: Throwable) {
                // Failures settle too, so the confirm slot is cleared before the error reaches the
                // callers.
                settleRegistrationConfirm(id, key)
                throw e
            }
        }
        return KeyedFlight(
            id = id,
            registrationKey = key,
            deferred = deferred
        ).also { registrationConfirmFlight = it }
    }

    private suspend fun settleRegistrationSubmission(
        flightId: UUID,
        key: UUID
    ) {
        mutex.withLock {
            // Matching the flight id keeps a late settle of an older submission from clearing a
            // newer one.
            if (registrationSubmissionFlight?.id == flightId) {
                registrationSubmissionFlight = null
                transitionEpoch += 1L
                // A record marked for discard is only removed once its submission has settled.
                registrationRecords[key]?.let { record ->
                    if (record.discardWhenSettled) {
                        registrationRecords.remove(key)
                    }
                }
            }
        }
        // Emitted after the lock is released, even when the id did not match.
        mutableStateChanges.tryEmit(Unit)
    }

    private class KeyedFlight<Value>(
        val id: UUID,
        val registrationKey: UUID,
        val deferred: Deferred<Value>
    )

    private class StateLoadFlight(
        val id: UUID,
        val transitionEpoch: Long,
        val deferred: Deferred<AuthCredentialSnapshot?>
    )

}
