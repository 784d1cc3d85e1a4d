package app.velvitix.core.auth.session

import app.velvitix.core.auth.transport.AuthRegistrationCompletion
import app.velvitix.core.auth.transport.AuthTransport
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class AuthSessionManager(
    private val transport: AuthTransport,
    private val vault: AuthCredentialVault,
) {

    private var accountCreationFlight: KeyedFlight<AuthSessionView>? = null
    private var pendingLoginPersistence: PendingLoginPersistence? = null
    private var registrationConfirmFlight: KeyedFlight<AuthRegistrationSetupView>? = null
    private var transitionEpoch: Long = 0L

    private val mutex = Mutex()
    /**
     * Holds one pending signal and drops the oldest when full, so tryEmit never suspends or fails
     * and bursts of changes collapse into one notification.
     */
    private val mutableStateChanges = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    private val registrationRecords = mutableMapOf<UUID, RegistrationRecord>()

    private suspend fun settleAccountCreation(
        flightId: UUID,
        key: UUID,
        succeeded: Boolean,
    ) {
        mutex.withLock {
            // Only the flight that is still current may settle its registration record.
            if (accountCreationFlight?.id != flightId) {
                return@withLock
            }
            accountCreationFlight = null
            // Bumped on every settle that wins, including failures, so holders of an older epoch
            // can tell a transition happened.
            ++transitionEpoch
            if (succeeded) {
                registrationRecords.remove(key)
                return@withLock
            }
            val record = registrationRecords[key]
            // A failed flight keeps its record for a retry unless it was marked for discard, in
            // which case any pending login persistence from the same registration goes too.
            if (record?.discardWhenSettled == true) {
                registrationRecords.remove(key)
                if ((pendingLoginPersistence?.origin as? LoginPersistenceOrigin.Registration)
                    ?.key == key
                ) {
                    pendingLoginPersistence = null
                }
            }
        }
        // Emitted after the lock is released, and also when a stale flight returned early.
        mutableStateChanges.tryEmit(Unit)
    }

    private suspend fun finishConflictedRegistration(key: UUID) {
        // In-memory state is cleared under the lock. The vault call below runs after the lock is
        // released, so it never blocks other transitions.
        mutex.withLock {
            registrationRecords.remove(key)
            if ((pendingLoginPersistence?.origin as? LoginPersistenceOrigin.Registration)
                ?.key == key
            ) {
                pendingLoginPersistence = null
            }
        }
        // A failure to clear the stored pending registration is ignored.
        runCatching {
            vault.clearPendingRegistration()
        }
    }

    public suspend fun resendRegistrationCode(attempt: AuthRegistrationAttempt) {
        val pendingId = mutex.withLock {
            val record = registrationRecords[attempt.idempotencyKey]
                ?: throw AuthSessionManagerException(
                    AuthSessionManagerException.Kind.REGISTRATION_ATTEMPT_NOT_FOUND
                )
            val id = record.pendingId ?: throw AuthSessionManagerException(
                AuthSessionManagerException.Kind.REGISTRATION_NOT_SUBMITTED
            )
            // A resend is refused while a confirm or account-creation flight for this same key is
            // running. Flights for other keys do not block it.
            if (
                registrationConfirmFlight?.registrationKey == attempt.idempotencyKey ||
                accountCreationFlight?.registrationKey == attempt.idempotencyKey
            ) {
                throw AuthSessionManagerException(
                    AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS
                )
            }
            id
        }
        // Called outside the lock. Only the pending id captured above is used.
        transport.resendRegistrationCode(pendingId)
    }

    private fun requireRegistrationAllowed(
        snapshot: AuthCredentialSnapshot,
        allowAccountAssociation: Boolean = false,
    ) {
        when (snapshot.state) {
            AuthCredentialState.SignedOut -> {
                if (snapshot.hasAccountAssociation && !allowAccountAssociation) {
                    throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind
                            .REGISTRATION_UNAVAILABLE_FOR_BOUND_INSTALLATION
                    )
                }
            }
            is AuthCredentialState.RequiresLogin -> throw AuthSessionManagerException(
                AuthSessionManagerException.Kind.REQUIRES_LOGIN
            )
            is AuthCredentialState.Active -> throw AuthSessionManagerException(
                AuthSessionManagerException.Kind.ALREADY_AUTHENTICATED
            )
        }
    }

    @Throws(AuthSessionManagerException::class)
    private fun validateCompletion(
        completion: AuthRegistrationCompletion,
        expectedEmail: String,
    ) {
        if (
            completion.email != expectedEmail ||
            completion.userId == ZERO_UUID ||
            completion.accountId == ZERO_UUID
        ) {
            throw AuthSessionManagerException(
                AuthSessionManagerException.Kind.INVALID_REGISTRATION_RESPONSE
            )
        }
    }

    public suspend fun logIn(
        email: String,
        password: String,
        device: AuthDeviceMetadata,
    ): AuthSessionView {
        return logIn(LoginIntent(normalizeEmail(email), password, device, null))
    }

    private class KeyedFlight<Value>(
        val id: UUID,
        val registrationKey: UUID,
        val deferred: Deferred<Value>,
    )

    public companion object {
        public fun view(session: StoredAuthSession): AuthSessionView {
            return AuthSessionView(
                userId = session.userId,
                accountId = session.accountId,
                deviceId = session.deviceId,
                email = session.email,
                accessTokenExpiresAt = session.accessTokenExpiresAt,
                refreshTokenExpiresAt = session.refreshTokenExpiresAt,
                generation = session.generation,
            )
        }

        public fun normalizeEmail(email: String): String {
            return email.trim().lowercase(Locale.ROOT)
        }
    }
}
