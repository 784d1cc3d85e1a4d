package app.velvitix.core.auth.session

import app.velvitix.core.auth.transport.AuthTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

class AuthSessionManager(
    private val transport: AuthTransport,
    internal val vault: AuthCredentialVault,
    private val generateId: () -> UUID,
    private val flightScope: CoroutineScope,
) {
    private class KeyedFlight<Value>(
        val id: UUID,
        val registrationKey: UUID,
        val deferred: Deferred<Value>,
    )

    private class StateLoadFlight(
        val id: UUID,
        val transitionEpoch: Long,
        val deferred: Deferred<AuthCredentialSnapshot>,
    )

    private var accountCreationFlight: KeyedFlight<AuthSessionView>? = null
    private var loginFlight: LoginFlight? = null
    private var logoutFlight: Flight<Unit>? = null
    private var pendingLoginPersistence: PendingLoginPersistence? = null
    private var refreshFlight: Flight<StoredAuthSession>? = null
    private var registrationConfirmFlight: KeyedFlight<AuthRegistrationSetupView>? = null
    private var registrationSubmissionFlight: KeyedFlight<AuthPendingRegistrationView>? = null
    private var stateLoadFlight: StateLoadFlight? = null
    private var transitionEpoch: Long = 0L
    private val mutex = Mutex()
    private val registrationRecords = mutableMapOf<UUID, RegistrationRecord>()

    suspend fun submitRegistration(
        attempt: AuthRegistrationAttempt,
    ): AuthPendingRegistrationView {
        // The lock is released while waiting for a state load, and the checks run again
        // afterwards.
        while (true) {
            val key = attempt.idempotencyKey
            var pendingStateLoad: StateLoadFlight? = null
            val flight = mutex.withLock {
                val existing = registrationSubmissionFlight
                if (existing != null) {
                    // Only a retry of the same registration may join the running submission.
                    if (existing.registrationKey != key) {
                        throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                    }
                    existing
                } else {
                    // Any other running transition rejects this call instead of waiting for it.
                    if (registrationConfirmFlight != null || accountCreationFlight != null || loginFlight != null ||
                        refreshFlight != null || logoutFlight != null
                    ) {
                        throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                    }
                    val stateLoad = stateLoadFlight
                    if (stateLoad != null) {
                        pendingStateLoad = stateLoad
                        null
                    } else {
                        val record = registrationRecords[key]
                            ?: throw AuthSessionManagerException(AuthSessionManagerException.Kind.REGISTRATION_ATTEMPT_NOT_FOUND)
                        // A queued standalone login persistence is dropped once a registration
                        // starts; other origins are kept.
                        if (pendingLoginPersistence?.origin is LoginPersistenceOrigin.Standalone) {
                            pendingLoginPersistence = null
                        }
                        startRegistrationSubmissionLocked(key, attempt, record.email, record.pendingId)
                    }
                }
            }
            // The result is awaited outside the lock so other callers can still join or be
            // rejected.
            if (flight != null) {
                return awaitFlightResult(flight.deferred)
            }
            // Wait for the running state load to finish, then try again.
            pendingStateLoad?.let { awaitStateLoad(it) }
        }
    }

    private fun startRegistrationSubmissionLocked(
        key: UUID,
        attempt: AuthRegistrationAttempt,
        email: String,
        knownPendingId: UUID?,
    ): KeyedFlight<AuthPendingRegistrationView> {
        val flightId = generateId()
        // Every started transition advances the epoch that state-load flights record.
        transitionEpoch += 1L
        // The flight runs in flightScope rather than the caller's scope, so cancelling one waiting
        // caller does not cancel the submission that joined retries share.
        val deferred = flightScope.async {
            try {
                val view = runRegistrationSubmission(key, attempt, email, knownPendingId)
                settleRegistrationSubmission(flightId, key)
                view
            } catch (error: Throwable) {
                // Settling on failure as well as success releases the submission slot, so a failed
                // attempt can be retried.
                settleRegistrationSubmission(flightId, key)
                throw error
            }
        }
        return KeyedFlight(flightId, key, deferred).also { registrationSubmissionFlight = it }
    }

    private suspend fun runRegistrationSubmission(
        key: UUID,
        attempt: AuthRegistrationAttempt,
        email: String,
        knownPendingId: UUID?,
    ): AuthPendingRegistrationView {
        // A pending id already known for this attempt skips the transport call.
        val pendingId = knownPendingId ?: run {
            requireRegistrationAllowed(vault.load())
            val registration = transport.register(email, key)
            val registeredId = registration.pendingId
            // The record may have been removed meanwhile; then nothing is stored. Otherwise a
            // retry with this key reuses the id instead of registering again.
            mutex.withLock {
                registrationRecords[key]?.pendingId = registeredId
            }
            registeredId
        }
        // A pending id that fails stored-session validation is reported as an invalid registration
        // response.
        val stored = try {
            StoredPendingRegistration(pendingId, email)
        } catch (error: StoredAuthSessionValidationException) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.INVALID_REGISTRATION_RESPONSE)
        }
        vault.savePendingRegistration(stored)
        return AuthPendingRegistrationView(attempt, email)
    }
}
