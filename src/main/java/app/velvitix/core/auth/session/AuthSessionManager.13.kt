package app.velvitix.core.auth.session

import app.velvitix.core.auth.deletion.AccountDeletionBinding
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Holds the logout and account-deletion flows, which coordinate in-flight
// operations under a mutex.
public class AuthSessionManager(
    private val vault: AuthCredentialVault,
) {
    private val mutex = Mutex()
    private val registrationRecords = mutableMapOf<UUID, RegistrationRecord>()

    private var loginFlight: LoginFlight? = null
    private var pendingLoginPersistence: PendingLoginPersistence? = null
    private var stateLoadFlight: StateLoadFlight? = null
    private var refreshFlight: Flight<StoredAuthSession>? = null
    private var accountCreationFlight: KeyedFlight<AuthSessionView>? = null
    private var registrationSubmissionFlight: KeyedFlight<AuthPendingRegistrationView>? = null
    private var registrationConfirmFlight: KeyedFlight<AuthRegistrationSetupView>? = null
    private var logoutFlight: Flight<Unit>? = null

    public suspend fun logOut(): Unit {
        while (true) {
            var activeOwnerLogout: Deferred<*>? = null
            val logout = mutex.withLock {
                // Logging out while a login, registration confirmation or account creation is in
                // flight is refused with an exception, not waited on.
                if (
                    accountCreationFlight != null ||
                    registrationConfirmFlight != null ||
                    pendingLoginPersistence != null ||
                    loginFlight != null
                ) {
                    throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                }
                // An existing logout flight is joined instead of starting a second one. A state
                // load or refresh in flight blocks a new logout until it settles.
                logoutFlight ?: run {
                    activeOwnerLogout = stateLoadFlight?.deferred ?: refreshFlight?.deferred
                    if (activeOwnerLogout == null) startLogoutLocked { performLogout() } else null
                }
            }
            // Null means another operation owns the session. runCatching below ignores its failure
            // because the loop only needs it to finish before checking again.
            if (logout != null) {
                awaitFlightResult(logout.deferred)
                break
            }
            // Another operation owns the session; wait for it to settle, then check again.
            runCatching { activeOwnerLogout?.await() }
        }
        mutex.withLock {
            // Records are kept while a registration flow that may still need them is in flight.
            if (
                registrationSubmissionFlight == null &&
                registrationConfirmFlight == null &&
                accountCreationFlight == null
            ) {
                registrationRecords.clear()
            }
        }
    }

    @Throws(AuthSessionManagerException::class)
    public suspend fun completeAccountDeletion(binding: AccountDeletionBinding): Unit {
        while (true) {
            var activeOwnerLogout: Deferred<*>? = null
            val logout = mutex.withLock {
                if (
                    accountCreationFlight != null ||
                    registrationConfirmFlight != null ||
                    pendingLoginPersistence != null ||
                    loginFlight != null
                ) {
                    throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                }
                // Unlike logOut, an in-flight logout is not joined. Deletion waits for it like any
                // other owner and then starts its own deletion flight.
                activeOwnerLogout = logoutFlight?.deferred ?: stateLoadFlight?.deferred ?: refreshFlight?.deferred
                if (activeOwnerLogout == null) startLogoutLocked { vault.completeAccountDeletion(binding) } else null
            }
            if (logout != null) {
                awaitFlightResult(logout.deferred)
                break
            }
            // Another operation owns the session; wait for it to settle, then check again.
            runCatching { activeOwnerLogout?.await() }
        }
        // Unlike logOut, records are cleared unconditionally, and any pending login persistence is
        // dropped too.
        mutex.withLock {
            registrationRecords.clear()
            pendingLoginPersistence = null
        }
    }

    private class StateLoadFlight(
        val id: UUID,
        val transitionEpoch: Long,
        val deferred: Deferred<AuthCredentialSnapshot>,
    )

    private class Flight<Value : Any>(
        val id: UUID,
        val deferred: Deferred<Value>,
    )

    companion object {
        fun view(session: StoredAuthSession): AuthSessionView =
            AuthSessionView(
                userId = session.userId,
                accountId = session.accountId,
                deviceId = session.deviceId,
                email = session.email,
                accessTokenExpiresAt = session.accessTokenExpiresAt,
                refreshTokenExpiresAt = session.refreshTokenExpiresAt,
                generation = session.generation,
            )

        fun normalizeEmail(email: String): String =
            email.trim().lowercase()
    }
}
