package app.velvitix.core.auth.session

import app.velvitix.core.auth.transport.AuthLoginRequest
import app.velvitix.core.auth.transport.AuthTransport
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AuthSessionManager(
    private val transport: AuthTransport,
    private val generateId: () -> UUID,
    private val flightScope: CoroutineScope,
) {
    private var accountCreationFlight: KeyedFlight<AuthSessionView>? = null
    private var stateLoadFlight: StateLoadFlight? = null
    private var loginFlight: LoginFlight? = null
    private var logoutFlight: Flight<Unit>? = null
    private var pendingLoginPersistence: PendingLoginPersistence? = null
    private var refreshFlight: Flight<StoredAuthSession>? = null
    private var registrationConfirmFlight: KeyedFlight<AuthRegistrationSetupView>? = null
    private var registrationSubmissionFlight: KeyedFlight<AuthPendingRegistrationView>? = null
    private var transitionEpoch: Long = 0L
    private val mutex = Mutex()
    private val registrationRecords = mutableMapOf<UUID, RegistrationRecord>()

    // Joins a matching login in flight, or waits for a running state load and retries before starting a new one.
    private suspend fun logIn(intent: LoginIntent): AuthSessionView {
        // Each pass re-checks the guarded fields under the lock, so after waiting on a state load
        // the decision is made again against whatever state that load left behind.
        while (true) {
            var pendingFlight: StateLoadFlight? = null
            val flight: LoginFlight? =
                mutex.withLock {
                    // Registration steps own the session transition, so any login during one is
                    // rejected rather than joined.
                    if (registrationSubmissionFlight != null ||
                        registrationConfirmFlight != null ||
                        accountCreationFlight != null
                    ) {
                        throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                    }
                    // Only an identical intent may share the running login; a different one would
                    // otherwise receive someone else's session.
                    loginFlight?.let { existing ->
                        if (existing.intent != intent) {
                            throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                        }
                        return@withLock existing
                    }
                    if (logoutFlight != null || refreshFlight != null) {
                        throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                    }
                    // A pending registration persistence blocks login. A standalone one is reused
                    // only for the same email; for another email it is discarded so its session is
                    // not persisted under the new login.
                    val pendingPersistence =
                        when (val origin = pendingLoginPersistence?.origin) {
                            is LoginPersistenceOrigin.Registration ->
                                throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                            is LoginPersistenceOrigin.Standalone ->
                                if (origin.email == intent.email) {
                                    pendingLoginPersistence
                                } else {
                                    pendingLoginPersistence = null
                                    null
                                }
                            null -> null
                        }
                    val loadFlight = stateLoadFlight
                    if (loadFlight != null) {
                        // The load is awaited outside the lock so other callers are not blocked
                        // while it runs.
                        pendingFlight = loadFlight
                        null
                    } else {
                        startLoginLocked(intent, pendingPersistence)
                    }
                }
            if (flight != null) {
                // Awaited outside the lock, so settleLogin can take it when the flight finishes.
                val session = awaitFlightResult(flight.deferred)
                return view(session)
            }
            pendingFlight?.let { awaitStateLoad(it) }
        }
    }

    // Caller must hold [mutex].
    private fun startLoginLocked(intent: LoginIntent, pendingPersistence: PendingLoginPersistence?): LoginFlight {
        val flightId = generateId()
        val sessionInstanceId = generateId()
        // The epoch now differs from the one recorded by any StateLoadFlight created earlier.
        transitionEpoch += 1
        val deferred = flightScope.async {
            loginFlightWork(pendingPersistence, intent, flightId, sessionInstanceId)
        }
        val flight = LoginFlight(id = flightId, intent = intent, deferred = deferred)
        loginFlight = flight
        return flight
    }

    internal suspend fun settleLogin(flightId: UUID) {
        mutex.withLock {
            // A settle from an older flight must not clear a newer login that replaced it.
            if (loginFlight?.id == flightId) {
                loginFlight = null
                if (
                    registrationSubmissionFlight == null &&
                    registrationConfirmFlight == null &&
                    accountCreationFlight == null
                ) {
                    // Records are dropped only when no registration step still needs them.
                    registrationRecords.clear()
                }
            }
        }
        // Emitted outside the lock. With replay 1 and DROP_OLDEST, tryEmit never fails; a burst of
        // changes may collapse, but the latest one is kept.
        mutableStateChanges.tryEmit(Unit)
    }

    private val mutableStateChanges = MutableSharedFlow<Unit>(
        replay = 1,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    internal suspend fun makeLoginCandidate(
        intent: LoginIntent,
        snapshot: AuthCredentialSnapshot,
        sessionInstanceId: UUID,
    ): StoredAuthSession {
        // Logging in over an active credential is refused before any network call.
        if (snapshot.state is AuthCredentialState.Active) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.ALREADY_AUTHENTICATED)
        }
        val response = transport.login(
            AuthLoginRequest(
                email = intent.email,
                password = intent.password,
                installationId = snapshot.installationId,
                deviceName = intent.device.name,
                appVersion = intent.device.appVersion,
            ),
        )
        // A login following registration must resolve to the same user and account that were
        // registered.
        intent.registeredIdentity?.let { identity ->
            if (response.userId != identity.userId || response.accountId != identity.accountId) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.INVALID_SESSION_RESPONSE)
            }
        }
        return makeLoginSession(
            response = response,
            email = intent.email,
            installationId = snapshot.installationId,
            sessionInstanceId = sessionInstanceId,
        )
    }

    internal suspend fun persistLoginCandidate(
        session: StoredAuthSession,
        origin: LoginPersistenceOrigin,
    ): StoredAuthSession {
        val persistence = PendingLoginPersistence(origin = origin, session = session)
        mutex.withLock {
            // An equal retry of the same persistence proceeds; a different one while another is
            // pending is rejected.
            pendingLoginPersistence?.let { existing ->
                if (existing != persistence) {
                    throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                }
            }
            pendingLoginPersistence = persistence
            if (origin is LoginPersistenceOrigin.Registration) {
                // Once the session is handed to persistence, the stored registration password is
                // no longer kept.
                registrationRecords[origin.key]?.password = null
            }
        }
        return persistPendingLogin(persistence)
    }

    internal class LoginFlight(
        val id: UUID,
        val intent: LoginIntent,
        val deferred: Deferred<StoredAuthSession>,
    )

    private class StateLoadFlight(
        val id: UUID,
        val transitionEpoch: Long,
        val deferred: Deferred<AuthCredentialSnapshot>,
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

        fun normalizeEmail(email: String): String = email.trim().lowercase(Locale.ROOT)
    }
}
