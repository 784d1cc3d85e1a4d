package app.velvitix.core.auth.session

import app.velvitix.core.auth.transport.AuthTransport
import app.velvitix.core.auth.transport.AuthTransportException
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class AuthSessionManager(
    private val transport: AuthTransport,
    private val vault: AuthCredentialVault,
) {
    private var registrationConfirmFlight: KeyedFlight<AuthRegistrationSetupView>? = null
    private var transitionEpoch: Long = 0L
    private val mutex = Mutex()
    private val registrationRecords = mutableMapOf<UUID, RegistrationRecord>()
    private val mutableStateChanges = MutableSharedFlow<Unit>()

    companion object {
        fun view(session: StoredAuthSession): AuthSessionView = AuthSessionView(
            session.userId,
            session.accountId,
            session.deviceId,
            session.email,
            session.accessTokenExpiresAt,
            session.refreshTokenExpiresAt,
            session.generation,
        )

        fun normalizeEmail(email: String): String = email.trim().lowercase(Locale.ROOT)
    }

    private suspend fun runRegistrationConfirm(
        key: UUID,
        attempt: AuthRegistrationAttempt,
        email: String,
        pendingId: UUID,
        code: String,
    ): AuthRegistrationSetupView {
        val snapshot = vault.load()
        requireRegistrationAllowed(snapshot, allowAccountAssociation = true)
        // Only RegistrationCodeInvalid records a failure; other transport errors propagate without
        // touching the vault.
        val setup = try {
            transport.confirmRegistration(pendingId = pendingId, code = code)
        } catch (error: AuthTransportException.RegistrationCodeInvalid) {
            // Recording the failed attempt is best effort; the original error is rethrown either way.
            snapshot.pendingRegistration
                ?.takeIf { registration -> registration.pendingId == pendingId }
                ?.let { registration ->
                    runCatching { vault.savePendingRegistration(registration.recordingCodeFailure()) }
                }
            throw error
        }
        // Best effort: a failed clear must not undo a confirmation the server has accepted.
        runCatching { vault.clearPendingRegistration() }
        // If the record was removed meanwhile, the setup is dropped.
        mutex.withLock { registrationRecords[key]?.setup = setup }
        return AuthRegistrationSetupView(attempt = attempt, email = email)
    }

    private suspend fun settleRegistrationConfirm(
        flightId: UUID,
        key: UUID,
    ) {
        mutex.withLock {
            // Only the flight that is still current clears itself, so a superseded confirm
            // settling late cannot reset a newer flight or bump the epoch.
            if (registrationConfirmFlight?.id == flightId) {
                registrationConfirmFlight = null
                transitionEpoch += 1
                // Records survive settling unless flagged discardWhenSettled.
                registrationRecords[key]?.takeIf { it.discardWhenSettled }?.let { registrationRecords.remove(key) }
            }
        }
        mutableStateChanges.tryEmit(Unit)
    }

    private class KeyedFlight<Value>(
        val id: UUID,
        val registrationKey: UUID,
        val deferred: Deferred<Value>,
    )
}
