package app.velvitix.core.auth.session

import app.velvitix.core.auth.transport.AuthRegistrationCompletion
import app.velvitix.core.auth.transport.AuthRegistrationSetup
import java.util.UUID
import kotlinx.coroutines.Deferred

internal class AuthSessionManager {
    private var transitionEpoch: Long = 0

    sealed interface LoginPersistenceOrigin {
        data class Registration(val key: UUID) : LoginPersistenceOrigin
        data class Standalone(val email: String) : LoginPersistenceOrigin
    }

    /**
     * As a data class, its equals and hashCode include the mutable fields, so a record's equality
     * and hash change as password, setup or completion are filled in.
     */
    private data class RegistrationRecord(
        val email: String,
        val idempotencyKey: UUID,
        var password: String? = null,
        var pendingId: UUID? = null,
        var setup: AuthRegistrationSetup? = null,
        var completed: AuthRegistrationCompletion? = null,
        var discardWhenSettled: Boolean = false,
    ) {
        // Keeps the password and registration details out of logs.
        override fun toString(): String = "RegistrationRecord(<redacted>)"
    }

    /**
     * A plain class, so flights compare by reference; id and the captured transitionEpoch are what
     * tell two flights apart.
     */
    private class StateLoadFlight(
        val id: UUID,
        val transitionEpoch: Long,
        val deferred: Deferred<AuthCredentialSnapshot>,
    )

    private data class RegisteredAccountIdentity(
        val userId: UUID,
        val accountId: UUID,
    )

    internal data class PendingLoginPersistence(
        val origin: LoginPersistenceOrigin,
        val session: StoredAuthSession,
    )

}
