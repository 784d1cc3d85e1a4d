package app.velvitix.core.auth.session

import app.velvitix.core.auth.transport.AuthTransport
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class AuthSessionManager(
    private val transport: AuthTransport,
    internal val vault: AuthCredentialVault,
    private val generateId: () -> UUID = UUID::randomUUID,
) {
    private var accountCreationFlight: KeyedFlight<AuthSessionView>? = null
    private var pendingLoginPersistence: PendingLoginPersistence? = null
    private var registrationConfirmFlight: KeyedFlight<AuthRegistrationSetupView>? = null
    private var registrationSubmissionFlight: KeyedFlight<AuthPendingRegistrationView>? = null
    private var transitionEpoch: Long = 0L

    /**
     * Guards every mutable field above and the records map. It is not reentrant, so helpers named
     * "Locked" must be called with it already held and must not lock it again.
     */
    private val mutex = Mutex()
    private val registrationRecords: MutableMap<UUID, RegistrationRecord> = mutableMapOf()

    private val mutableStateChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 16)

    private class KeyedFlight<Value>(
        val id: UUID,
        val registrationKey: UUID,
        val deferred: Deferred<Value>,
    )

    // Reuses the local attempt already bound to this pending registration, or binds a new one.
    private fun hydratedPendingRegistrationLocked(pending: StoredPendingRegistration): AuthPendingRegistrationView {
        // A linear scan by pendingId. Reusing the record's key keeps the attempt's idempotency key
        // the same each time the same pending registration is loaded.
        val entry = registrationRecords.entries.firstOrNull { it.value.pendingId == pending.pendingId }
        if (entry != null) {
            // The email comes from the local record, but the failure count always comes from the
            // stored pending registration.
            return AuthPendingRegistrationView(
                AuthRegistrationAttempt(entry.key),
                entry.value.email,
                pending.codeFailureCount,
            )
        }
        val attempt = generateId()
        registrationRecords[attempt] = RegistrationRecord(
            email = pending.email,
            attempt = attempt,
            pendingId = pending.pendingId,
        )
        return AuthPendingRegistrationView(AuthRegistrationAttempt(attempt), pending.email, pending.codeFailureCount)
    }

    public suspend fun beginRegistration(email: String): AuthRegistrationAttempt = mutex.withLock {
        // Every call creates a fresh attempt, even when the email is one already in use.
        val attempt = generateId()
        registrationRecords[attempt] = RegistrationRecord(email = normalizeEmail(email), attempt = attempt)
        AuthRegistrationAttempt(attempt)
    }

    public suspend fun checkEmailIsRegistered(email: String): Boolean = transport.checkEmailIsRegistered(normalizeEmail(email))

    public suspend fun discardRegistration(attempt: AuthRegistrationAttempt): Unit = mutex.withLock {
        // Compared by idempotency key. If a flight is bound to this attempt but no record exists,
        // the code falls through to removal and still clears a matching login persistence.
        val isTracked = accountCreationFlight?.registrationKey == attempt.idempotencyKey ||
            registrationConfirmFlight?.registrationKey == attempt.idempotencyKey ||
            registrationSubmissionFlight?.registrationKey == attempt.idempotencyKey

        val record = registrationRecords[attempt.idempotencyKey]

        // A flight still running for this attempt keeps the record; it is dropped once the flight settles.
        if (isTracked && record != null) {
            record.password = null
            record.setup = null
            record.discardWhenSettled = true
            return@withLock
        }

        registrationRecords.remove(attempt.idempotencyKey)
        val origin = (pendingLoginPersistence?.origin as? LoginPersistenceOrigin.Registration)
        if (origin?.key == attempt.idempotencyKey) {
            pendingLoginPersistence = null
        }
    }

    public suspend fun abandonRegistration(attempt: AuthRegistrationAttempt) {
        mutex.withLock {
            val isTracked = registrationSubmissionFlight?.registrationKey == attempt.idempotencyKey ||
                registrationConfirmFlight?.registrationKey == attempt.idempotencyKey ||
                accountCreationFlight?.registrationKey == attempt.idempotencyKey

            // This call throws while a flight is bound to the attempt, whereas discardRegistration
            // defers removal instead.
            if (isTracked) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
            }

            registrationRecords.remove(attempt.idempotencyKey)
            val origin = (pendingLoginPersistence?.origin as? LoginPersistenceOrigin.Registration)
            if (origin?.key == attempt.idempotencyKey) {
                pendingLoginPersistence = null
            }
        }

        // Runs outside the mutex, so the lock is not held across this suspending vault call.
        vault.clearPendingRegistration()

        mutex.withLock {
            transitionEpoch += 1
        }
        // tryEmit never suspends. When 16 undelivered signals are already buffered, this one is
        // dropped.
        mutableStateChanges.tryEmit(Unit)
    }

    public suspend fun discardPendingLogin(): Unit = mutex.withLock {
        // Only clears a standalone login; persistence that came from a registration is cleared
        // through that attempt.
        if (pendingLoginPersistence?.origin is LoginPersistenceOrigin.Standalone) {
            pendingLoginPersistence = null
        }
    }

    public suspend fun requestPasswordReset(email: String): Unit = transport.requestPasswordReset(normalizeEmail(email))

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
}
