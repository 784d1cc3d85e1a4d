package app.velvitix.core.auth.session

import app.velvitix.core.auth.transport.AuthRegistrationCompletion
import app.velvitix.core.auth.transport.AuthTransport
import app.velvitix.core.auth.transport.AuthTransportException
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AuthSessionManager(
    private val transport: AuthTransport,
    internal val vault: AuthCredentialVault,
) {
    private val mutex = Mutex()
    private val registrationRecords = mutableMapOf<UUID, RegistrationRecord>()

    private suspend fun runAccountCreation(
        key: UUID,
        email: String,
        setupToken: String?,
        completedIdentity: AuthRegistrationCompletion?,
        pendingPersistence: PendingLoginPersistence?,
        password: String?,
        device: AuthDeviceMetadata,
        sessionInstanceId: UUID,
    ): AuthSessionView {
        // A pending persistence means the account already exists, so this resumes saving the
        // prepared login and never calls the transport again.
        if (pendingPersistence != null) {
            return view(persistPendingLogin(pendingPersistence))
        }
        // With no password there is nothing to resume, so the attempt is treated as unknown.
        if (password == null) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.REGISTRATION_ATTEMPT_NOT_FOUND)
        }
        val snapshot = vault.load()
        requireRegistrationAllowed(snapshot, true)
        // A completion already recorded for this key is reused so completeRegistration runs at
        // most once per successful attempt.
        val completion = if (completedIdentity != null) {
            completedIdentity
        } else {
            val completed = try {
                transport.completeRegistration(setupToken, password, key)
            } catch (error: AuthTransportException.EmailAlreadyRegistered) {
                // Clean up the conflicted attempt before surfacing the error.
                finishConflictedRegistration(key)
                throw error
            }
            validateCompletion(completed, email)
            vault.markAccountAssociation()
            mutex.withLock {
                // Stored under the mutex so a retry can find it; if the record for the key is
                // gone, nothing is kept.
                registrationRecords[key]?.completed = completed
            }
            completed
        }
        val intent = LoginIntent(
            email,
            password,
            device,
            RegisteredAccountIdentity(completion.userId, completion.accountId),
        )
        val session = makeLoginCandidate(intent, snapshot, sessionInstanceId)
        return view(persistLoginCandidate(session, LoginPersistenceOrigin.Registration(key)))
    }

    companion object {
        fun view(session: StoredAuthSession): AuthSessionView {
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

        fun normalizeEmail(email: String): String {
            return email.trim().lowercase(Locale.ROOT)
        }
    }
}
