package app.velvitix.core.auth.session

import app.velvitix.core.auth.transport.AuthRegistrationCompletion
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AuthSessionManager internal constructor(
    private val flightScope: CoroutineScope,
    private val generateId: () -> UUID = UUID::randomUUID,
) {
    private val mutex: Mutex = Mutex()
    private val registrationRecords: MutableMap<UUID, RegistrationRecord> = mutableMapOf()
    private var stateLoadFlight: StateLoadFlight? = null
    private var registrationSubmissionFlight: KeyedFlight<AuthPendingRegistrationView>? = null
    private var registrationConfirmFlight: KeyedFlight<AuthRegistrationSetupView>? = null
    private var accountCreationFlight: KeyedFlight<AuthSessionView>? = null
    private var loginFlight: LoginFlight? = null
    private var refreshFlight: Flight<StoredAuthSession>? = null
    private var logoutFlight: Flight<Unit>? = null
    private var pendingLoginPersistence: PendingLoginPersistence? = null
    private var transitionEpoch: Long = 0L

    suspend fun completeRegistration(
        attempt: AuthRegistrationAttempt,
        password: String,
        device: AuthDeviceMetadata,
    ): AuthSessionView {
        // Retries once an in-progress state load has finished.
        while (true) {
            val registrationKey = attempt.idempotencyKey
            var waiter: StateLoadFlight? = null
            val joined = mutex.withLock {
                // A second call with the same idempotency key joins the running account creation
                // instead of starting another one. A different key is rejected while one is in
                // flight.
                accountCreationFlight?.let { flight ->
                    if (flight.registrationKey == registrationKey) return@withLock flight
                    throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS
                    )
                }
                // Any other auth transition still running blocks account creation, so only one
                // transition is ever started at a time.
                if (
                    registrationSubmissionFlight != null ||
                    registrationConfirmFlight != null ||
                    loginFlight != null ||
                    refreshFlight != null ||
                    logoutFlight != null
                ) {
                    throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS
                    )
                }
                // A running state load is awaited outside the lock, and then the loop starts again
                // from scratch.
                stateLoadFlight?.let { flight ->
                    waiter = flight
                    return@withLock null
                }
                val record = registrationRecords[registrationKey]
                    ?: throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind.REGISTRATION_ATTEMPT_NOT_FOUND
                    )
                val setup = record.setup
                    ?: throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind.REGISTRATION_NOT_CONFIRMED
                    )
                // Saved login persistence from this same registration is handed to the flight. If
                // it came from another registration, the call is refused. A standalone leftover is
                // dropped.
                val origin = pendingLoginPersistence?.origin
                val pending = when (origin) {
                    is LoginPersistenceOrigin.Registration -> {
                        if (origin.key != registrationKey) {
                            throw AuthSessionManagerException(
                                AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS
                            )
                        }
                        pendingLoginPersistence
                    }
                    is LoginPersistenceOrigin.Standalone -> {
                        pendingLoginPersistence = null
                        null
                    }
                    null -> null
                }
                // The password is only stored and passed on when there is no pending persistence
                // to resume. Otherwise the flight gets null.
                val flightPassword = if (pending == null) {
                    record.password = password
                    password
                } else null
                return@withLock startAccountCreationLocked(
                    registrationKey,
                    record.email,
                    setup.setupToken,
                    record.completed,
                    pending,
                    flightPassword,
                    device,
                )
            }
            if (joined != null) {
                // The lock is released before awaiting, so other callers can join or be rejected
                // meanwhile.
                return awaitFlightResult(joined.deferred)
            }
            waiter?.let { awaitStateLoad(it) }
        }
    }

    private fun startAccountCreationLocked(
        key: UUID,
        email: String,
        setupToken: String,
        completedIdentity: AuthRegistrationCompletion,
        pendingPersistence: PendingLoginPersistence?,
        password: String?,
        device: AuthDeviceMetadata,
    ): KeyedFlight<AuthSessionView> {
        // The flight id lets settleAccountCreation target exactly this flight, even if another one
        // has replaced it.
        val flightId = generateId()
        val sessionInstanceId = generateId()
        // Each started transition advances the epoch. State loads record the epoch they began
        // under.
        transitionEpoch++
        val flight = KeyedFlight<AuthSessionView>(
            id = flightId,
            registrationKey = key,
            deferred = flightScope.async {
                try {
                    val result = runAccountCreation(
                        key,
                        email,
                        setupToken,
                        completedIdentity,
                        pendingPersistence,
                        password,
                        device,
                        sessionInstanceId,
                    )
                    // Settling runs before the result is returned, and also on any failure,
                    // including cancellation, before the failure is rethrown.
                    settleAccountCreation(flightId, key, succeeded = true)
                    result
                } catch (failure: Throwable) {
                    settleAccountCreation(flightId, key, succeeded = false)
                    throw failure
                }
            },
        )
        // The caller holds the mutex, so publishing the flight is atomic with the checks above.
        accountCreationFlight = flight
        return flight
    }

    private class StateLoadFlight(
        val id: UUID,
        val transitionEpoch: Long,
        val deferred: Deferred<AuthCredentialSnapshot?>,
    )

    private class KeyedFlight<Value>(
        val id: UUID,
        val registrationKey: UUID,
        val deferred: Deferred<Value>,
    )
}
