/*
 * Drives an authentication session through registration, login, refresh, logout, deletion and
 * reset, with a transport for server calls and a credential vault as persisted state. Each
 * transition runs as a shared flight, a Deferred in flightScope held in its own field. A caller
 * joins a flight with the same key or intent, waits out a running state load and retries, or gets
 * SESSION_TRANSITION_IN_PROGRESS. Fields are changed under one mutex, while vault and transport
 * calls run outside it. State loads record transitionEpoch so readers can drop snapshots a
 * transition overtook, and deniedSession keeps denials the vault could not record.
 */
package app.velvitix.core.auth.session

import app.velvitix.core.auth.deletion.AccountDeletionBinding
import app.velvitix.core.auth.transport.AuthLoginRequest
import app.velvitix.core.auth.transport.AuthRegistrationCompletion
import app.velvitix.core.auth.transport.AuthRegistrationSetup
import app.velvitix.core.auth.transport.AuthSessionResponse
import app.velvitix.core.auth.transport.AuthTransport
import app.velvitix.core.auth.transport.AuthTransportException
import java.time.Clock
import java.time.Duration
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * All mutable state below belongs to this instance and is guarded by mutex. generateId supplies
 * flight ids, registration attempt keys and session instance ids.
 */
class AuthSessionManager(
    private val transport: AuthTransport,
    internal val vault: AuthCredentialVault,
    externalScope: CoroutineScope,
    private val clock: Clock,
    private val generateId: () -> UUID = { UUID.randomUUID() },
    accessTokenLeeway: Duration = Duration.ofSeconds(60),
) {
    // A negative leeway is clamped to zero. With the default of 60 seconds, performLogout treats
    // an access token expiring within the next minute as expired and refreshes it first.
    private val accessTokenLeeway = if (accessTokenLeeway.isNegative) Duration.ZERO else accessTokenLeeway

    // Flights get their own scope whose SupervisorJob is a child of the external scope's Job.
    // Cancelling the external scope cancels every flight, and a failed flight does not cancel its
    // siblings or the parent. Cancelling a caller that awaits a flight leaves the flight running
    // for other joiners.
    private val flightScope = CoroutineScope(
        externalScope.coroutineContext + SupervisorJob(externalScope.coroutineContext[Job]),
    )
    // Guards every flight field, deniedSession, pendingLoginPersistence, transitionEpoch and
    // registrationRecords. The coroutine Mutex is not reentrant, so the helpers named ...Locked
    // are called with it held and must not take it again.
    private val mutex = Mutex()
    // Replay 0 with one buffered slot and DROP_OLDEST makes tryEmit succeed without suspending.
    // Bursts of changes collapse into one pending signal, and a collector that subscribes later
    // sees none of the earlier ones.
    private val mutableStateChanges = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    // At most one account-creation flight exists at a time; a call with the same registration key
    // joins it.
    private var accountCreationFlight: KeyedFlight<AuthSessionView>? = null
    // Set when a revision must be treated as requiring login but the vault has not recorded that.
    // loadState and loadActiveSession compare it with the loaded session's revision and fail that
    // session closed again.
    private var deniedSession: DeniedSession? = null
    private var loginFlight: LoginFlight? = null
    private var logoutFlight: Flight<Unit>? = null
    // A login session already obtained from the server but not yet saved to the vault. It survives
    // a failed save, so a retried completeRegistration for the same key, or a logIn for the same
    // email, hands it to the new flight. While it is set, refresh, logout and credential reads are
    // refused.
    private var pendingLoginPersistence: PendingLoginPersistence? = null
    // The running refresh; refreshSession, startRefresh and sessionWithoutRefreshing wait on it
    // rather than starting a second one.
    private var refreshFlight: Flight<StoredAuthSession>? = null
    private var registrationConfirmFlight: KeyedFlight<AuthRegistrationSetupView>? = null
    private var registrationSubmissionFlight: KeyedFlight<AuthPendingRegistrationView>? = null
    // Shared vault read. Concurrent loadState and loadActiveSession calls await the same Deferred,
    // and new transitions wait for it to finish before starting.
    private var stateLoadFlight: StateLoadFlight? = null
    // Bumped when a transition flight starts, when registration and account-creation flights
    // settle, and in failClosed, requireLogin and abandonRegistration; refresh, login and logout
    // settles leave it unchanged. A snapshot is trusted only when the epoch still equals the one
    // its load captured.
    private var transitionEpoch = 0L
    // Local registration attempts keyed by their idempotency key, which is also the key sent to
    // the server. Entries go on success, discard, conflict or abandon, and the map is cleared
    // after login settles, logout, deletion or reset.
    private val registrationRecords = mutableMapOf<UUID, RegistrationRecord>()

    /** Signals state changes; call [loadState] to read the current state. */
    val stateChanges: SharedFlow<Unit> = mutableStateChanges

    // Returns a state only from a snapshot that no transition overtook. It waits out any
    // transition flight, loads through the shared state-load flight, then rechecks that the epoch
    // is unchanged and no transition started; otherwise it loops.
    suspend fun loadState(): AuthSessionState {
        while (true) {
            val transition = mutex.withLock { anyTransitionFlightLocked() }
            if (transition != null) {
                // Wait for the running transition, then start over; only cancellation is propagated.
                runCatching { transition.await() }.exceptionOrNull()?.let { if (it is CancellationException) throw it }
                continue
            }
            // A load already running may have captured an older epoch. The check below then fails,
            // and the loop starts a fresh load because the finished load has cleared
            // stateLoadFlight.
            val flight = mutex.withLock { startStateLoadIfNeededLocked() }
            val snapshot = awaitStateLoad(flight)
            val completeWithoutInterruption = mutex.withLock {
                transitionEpoch == flight.transitionEpoch && anyTransitionFlightLocked() == null
            }
            if (!completeWithoutInterruption) continue
            return when (val currentState = snapshot.state) {
                AuthCredentialState.SignedOut -> {
                    val registration = snapshot.pendingRegistration
                    // A pending registration is surfaced only while the installation has no
                    // account association; with an association the state is plain SignedOut.
                    if (registration != null && !snapshot.hasAccountAssociation) {
                        AuthSessionState.RegistrationPendingConfirmation(
                            mutex.withLock { hydratedPendingRegistrationLocked(registration) },
                        )
                    } else {
                        // The flag is true when no account association is recorded for this
                        // installation.
                        AuthSessionState.SignedOut(!snapshot.hasAccountAssociation)
                    }
                }
                is AuthCredentialState.RequiresLogin -> AuthSessionState.RequiresLogin(currentState.reason)
                is AuthCredentialState.Active -> {
                    val session = currentState.session
                    // A session bound to a device id other than this installation is not usable.
                    // It is failed closed and reported as RequiresLogin with no reason.
                    if (session.deviceId != snapshot.installationId) {
                        failClosed(session, reason = null)
                        AuthSessionState.RequiresLogin(null)
                    } else {
                        val denial = mutex.withLock { deniedSession }
                        // A denial whose vault write failed is reapplied here, and failClosed
                        // tries to persist it again. A null denial never matches, since a session
                        // revision is non-null.
                        if (denial?.revision == session.revision) {
                            failClosed(session, denial.reason)
                            AuthSessionState.RequiresLogin(denial.reason)
                        } else {
                            AuthSessionState.Authenticated(view(session))
                        }
                    }
                }
            }
        }
    }

    // Reuses the local attempt already bound to this pending registration, or binds a new one.
    private fun hydratedPendingRegistrationLocked(pending: StoredPendingRegistration): AuthPendingRegistrationView {
        // Matches by the server's pending id, so repeated loadState calls return the same attempt
        // key rather than creating a new record each time.
        val entry = registrationRecords.entries.firstOrNull { it.value.pendingId == pending.pendingId }
        if (entry != null) {
            return AuthPendingRegistrationView(
                AuthRegistrationAttempt(entry.key),
                entry.value.email,
                pending.codeFailureCount,
            )
        }
        // The new attempt's key doubles as its idempotency key, and pendingId is already set. So
        // submitRegistration for it skips transport.register, and confirmRegistration can run at
        // once.
        val attempt = generateId()
        registrationRecords[attempt] = RegistrationRecord(
            email = pending.email,
            idempotencyKey = attempt,
            pendingId = pending.pendingId,
        )
        return AuthPendingRegistrationView(AuthRegistrationAttempt(attempt), pending.email, pending.codeFailureCount)
    }

    // Only creates a local record with the normalized email; nothing reaches the server until
    // submitRegistration.
    public suspend fun beginRegistration(email: String): AuthRegistrationAttempt = mutex.withLock {
        val attempt = generateId()
        registrationRecords[attempt] = RegistrationRecord(email = normalizeEmail(email), idempotencyKey = attempt)
        AuthRegistrationAttempt(attempt)
    }

    // Passes straight to the transport without touching the lock or any flight.
    public suspend fun checkEmailIsRegistered(email: String): Boolean = transport.checkEmailIsRegistered(normalizeEmail(email))

    public suspend fun discardRegistration(attempt: AuthRegistrationAttempt): Unit = mutex.withLock {
        val isTracked = accountCreationFlight?.registrationKey == attempt.idempotencyKey ||
            registrationConfirmFlight?.registrationKey == attempt.idempotencyKey ||
            registrationSubmissionFlight?.registrationKey == attempt.idempotencyKey

        val record = registrationRecords[attempt.idempotencyKey]

        // A flight still running for this attempt keeps the record; it is dropped once the flight settles.
        if (isTracked && record != null) {
            // The password and setup are dropped now. discardWhenSettled tells the settle step to
            // remove the record when the running flight ends.
            record.password = null
            record.setup = null
            record.discardWhenSettled = true
            return@withLock
        }

        // With no flight for it, the record goes at once, along with a pending login this attempt
        // produced. The vault's stored pending registration is left in place.
        registrationRecords.remove(attempt.idempotencyKey)
        val origin = (pendingLoginPersistence?.origin as? LoginPersistenceOrigin.Registration)
        if (origin?.key == attempt.idempotencyKey) {
            pendingLoginPersistence = null
        }
    }

    // Unlike discardRegistration, this refuses while a flight for the attempt runs, and it also
    // clears the vault's pending registration.
    public suspend fun abandonRegistration(attempt: AuthRegistrationAttempt) {
        mutex.withLock {
            val isTracked = registrationSubmissionFlight?.registrationKey == attempt.idempotencyKey ||
                registrationConfirmFlight?.registrationKey == attempt.idempotencyKey ||
                accountCreationFlight?.registrationKey == attempt.idempotencyKey

            if (isTracked) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
            }

            registrationRecords.remove(attempt.idempotencyKey)
            val origin = (pendingLoginPersistence?.origin as? LoginPersistenceOrigin.Registration)
            if (origin?.key == attempt.idempotencyKey) {
                pendingLoginPersistence = null
            }
        }

        // Runs outside the lock. If it throws, the record is already gone, but the epoch is not
        // bumped and no signal is sent.
        vault.clearPendingRegistration()

        mutex.withLock {
            // Bumping the epoch makes a loadState whose snapshot still held the cleared pending
            // registration discard it and load again.
            transitionEpoch += 1
        }
        mutableStateChanges.tryEmit(Unit)
    }

    // Only a pending login from logIn is dropped. One produced by account creation stays, since
    // completeRegistration reuses it.
    public suspend fun discardPendingLogin(): Unit = mutex.withLock {
        if (pendingLoginPersistence?.origin is LoginPersistenceOrigin.Standalone) {
            pendingLoginPersistence = null
        }
    }

    // No lock or flight check; only the email is normalized first.
    public suspend fun requestPasswordReset(email: String): Unit = transport.requestPasswordReset(normalizeEmail(email))

    suspend fun submitRegistration(
        attempt: AuthRegistrationAttempt,
    ): AuthPendingRegistrationView {
        // Loops until it starts or joins a submission flight; each pass rereads all state under
        // the lock.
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
                    // Any other transition, including a login or a refresh, blocks a new
                    // submission.
                    if (registrationConfirmFlight != null || accountCreationFlight != null || loginFlight != null ||
                        refreshFlight != null || logoutFlight != null
                    ) {
                        throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                    }
                    // A running state load defers the start. Nothing is launched, the load is
                    // awaited outside the lock, and the loop checks again.
                    val stateLoad = stateLoadFlight
                    if (stateLoad != null) {
                        pendingStateLoad = stateLoad
                        null
                    } else {
                        val record = registrationRecords[key]
                            ?: throw AuthSessionManagerException(AuthSessionManagerException.Kind.REGISTRATION_ATTEMPT_NOT_FOUND)
                        // Starting a registration drops a pending login left by logIn.
                        if (pendingLoginPersistence?.origin is LoginPersistenceOrigin.Standalone) {
                            pendingLoginPersistence = null
                        }
                        // A pendingId already on the record, from an earlier submission or from
                        // hydration, makes the flight skip the server call.
                        startRegistrationSubmissionLocked(key, attempt, record.email, record.pendingId)
                    }
                }
            }
            if (flight != null) {
                // Every joiner awaits the same Deferred and gets the same view or the same
                // exception.
                return awaitFlightResult(flight.deferred)
            }
            // Wait for the running state load to finish, then try again.
            pendingStateLoad?.let { awaitStateLoad(it) }
        }
    }

    // Called with the mutex held. The flight field is assigned before the lock is released, and
    // the settle step needs the lock, so settle cannot run before the field is set. Matching on
    // flightId keeps a late settle from clearing a newer flight.
    private fun startRegistrationSubmissionLocked(
        key: UUID,
        attempt: AuthRegistrationAttempt,
        email: String,
        knownPendingId: UUID?,
    ): KeyedFlight<AuthPendingRegistrationView> {
        val flightId = generateId()
        // The epoch bump at start invalidates snapshots from loads that began before this
        // submission.
        transitionEpoch += 1L
        val deferred = flightScope.async {
            try {
                val view = runRegistrationSubmission(key, attempt, email, knownPendingId)
                settleRegistrationSubmission(flightId, key)
                view
            } catch (error: Throwable) {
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
            // Registration requires the vault to be signed out with no account association. An
            // active or login-required state throws before the server is contacted.
            requireRegistrationAllowed(vault.load())
            // The attempt key goes to the server as the idempotency key.
            val registration = transport.register(email, key)
            val registeredId = registration.pendingId
            mutex.withLock {
                // The record may have been removed while the call ran; the ?. then skips storing
                // the id.
                registrationRecords[key]?.pendingId = registeredId
            }
            registeredId
        }
        // StoredPendingRegistration validates its arguments. A rejection is reported as an invalid
        // server response rather than as the validation error.
        val stored = try {
            StoredPendingRegistration(pendingId, email)
        } catch (error: StoredAuthSessionValidationException) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.INVALID_REGISTRATION_RESPONSE)
        }
        // Saving to the vault lets loadState report RegistrationPendingConfirmation. It also lets
        // loadState rebuild an attempt through hydratedPendingRegistrationLocked when no local
        // record matches.
        vault.savePendingRegistration(stored)
        return AuthPendingRegistrationView(attempt, email)
    }

    suspend fun confirmRegistration(
        attempt: AuthRegistrationAttempt,
        code: String
    ): AuthRegistrationSetupView {
        // Same join-or-wait loop as submitRegistration, with one extra outcome: an attempt already
        // confirmed returns at once.
        while (true) {
            val key = attempt.idempotencyKey
            var flight: KeyedFlight<AuthRegistrationSetupView>? = null
            var loadFlight: StateLoadFlight? = null
            var ready: AuthRegistrationSetupView? = null
            mutex.withLock {
                val active = registrationConfirmFlight
                if (active != null) {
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
                stateLoadFlight?.let {
                    loadFlight = it
                    return@withLock
                }

                val record = registrationRecords[key]
                    ?: throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind.REGISTRATION_ATTEMPT_NOT_FOUND
                    )
                // Confirmation needs the pending id recorded by a submission; without it,
                // REGISTRATION_NOT_SUBMITTED is thrown.
                val pendingId = record.pendingId
                    ?: throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind.REGISTRATION_NOT_SUBMITTED
                    )
                // A setup token is already stored, so no server call is made and the code argument
                // is ignored. Repeating a confirmed attempt does not call the server again.
                if (record.setup != null) {
                    ready = AuthRegistrationSetupView(attempt, record.email)
                    return@withLock
                }
                flight = startRegistrationConfirmLocked(
                    key, attempt, record.email, pendingId, code
                )
            }
            // Exactly one of ready, flight and loadFlight is set when the lock block returns
            // normally. After a state load the loop runs again.
            ready?.let { return it }
            flight?.let { return awaitFlightResult(it.deferred) }
            loadFlight?.let { awaitStateLoad(it) }
        }
    }

    private fun startRegistrationConfirmLocked(
        key: UUID,
        attempt: AuthRegistrationAttempt,
        email: String,
        pendingId: UUID,
        code: String
    ): KeyedFlight<AuthRegistrationSetupView> {
        val id = generateId()
        // Bumped at start like every transition flight.
        transitionEpoch += 1L
        val deferred = flightScope.async {
            try {
                val view = runRegistrationConfirm(key, attempt, email, pendingId, code)
                settleRegistrationConfirm(id, key)
                view
            } catch (e: Throwable) {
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
            // Only the current flight settles. Its epoch bump lets readers reload, and a record
            // flagged by discardRegistration is dropped now.
            if (registrationSubmissionFlight?.id == flightId) {
                registrationSubmissionFlight = null
                transitionEpoch += 1L
                registrationRecords[key]?.let { record ->
                    if (record.discardWhenSettled) {
                        registrationRecords.remove(key)
                    }
                }
            }
        }
        // The signal is sent even when this flight was no longer current.
        mutableStateChanges.tryEmit(Unit)
    }

    private suspend fun runRegistrationConfirm(
        key: UUID,
        attempt: AuthRegistrationAttempt,
        email: String,
        pendingId: UUID,
        code: String,
    ): AuthRegistrationSetupView {
        // The snapshot serves both the permission check and the code-failure bookkeeping below.
        val snapshot = vault.load()
        // allowAccountAssociation is true, so confirmation passes for a signed-out installation
        // that already has an account association, which submission would refuse.
        requireRegistrationAllowed(snapshot, allowAccountAssociation = true)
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
        // Clearing the vault's pending registration is best effort; if it fails, loadState can
        // still report the registration as pending.
        runCatching { vault.clearPendingRegistration() }
        // Storing the setup token lets completeRegistration proceed and makes later
        // confirmRegistration calls for this attempt return without a server call. If the record
        // is gone, nothing is stored.
        mutex.withLock { registrationRecords[key]?.setup = setup }
        return AuthRegistrationSetupView(attempt = attempt, email = email)
    }

    private suspend fun settleRegistrationConfirm(
        flightId: UUID,
        key: UUID,
    ) {
        mutex.withLock {
            // Only the current confirm flight settles. A discarded record is removed once the
            // flight ends, whether it succeeded or not.
            if (registrationConfirmFlight?.id == flightId) {
                registrationConfirmFlight = null
                transitionEpoch += 1
                registrationRecords[key]?.takeIf { it.discardWhenSettled }?.let { registrationRecords.remove(key) }
            }
        }
        mutableStateChanges.tryEmit(Unit)
    }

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
                accountCreationFlight?.let { flight ->
                    if (flight.registrationKey == registrationKey) return@withLock flight
                    throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS
                    )
                }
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
                // Waiting for a state load follows the same defer-and-retry pattern as submission.
                stateLoadFlight?.let { flight ->
                    waiter = flight
                    return@withLock null
                }
                val record = registrationRecords[registrationKey]
                    ?: throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind.REGISTRATION_ATTEMPT_NOT_FOUND
                    )
                // Completion needs the setup token that confirmRegistration stored.
                val setup = record.setup
                    ?: throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind.REGISTRATION_NOT_CONFIRMED
                    )
                val origin = pendingLoginPersistence?.origin
                // A saved-but-unpersisted login decides the path. One from this attempt is reused,
                // one from another attempt blocks, and one from logIn is discarded.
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
                // The password is kept on the record only when a fresh login is needed, and
                // persistLoginCandidate clears it once the candidate session is held. With a
                // pending login, the flight gets no password and just saves that session.
                val flightPassword = if (pending == null) {
                    record.password = password
                    password
                } else null
                // record.completed is set by an earlier flight that got past the server's
                // completion. It lets a retry skip completeRegistration and go straight to login.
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
                return awaitFlightResult(joined.deferred)
            }
            waiter?.let { awaitStateLoad(it) }
        }
    }

    private fun startAccountCreationLocked(
        key: UUID,
        email: String,
        setupToken: String,
        completedIdentity: AuthRegistrationCompletion?,
        pendingPersistence: PendingLoginPersistence?,
        password: String?,
        device: AuthDeviceMetadata,
    ): KeyedFlight<AuthSessionView> {
        // Two ids: one identifies the flight for settling, and the other becomes the new session's
        // sessionInstanceId, fixed for the life of the flight.
        val flightId = generateId()
        val sessionInstanceId = generateId()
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
                    // The settle step is told success or failure, which decides whether the
                    // registration record is kept for a retry.
                    settleAccountCreation(flightId, key, succeeded = true)
                    result
                } catch (failure: Throwable) {
                    settleAccountCreation(flightId, key, succeeded = false)
                    throw failure
                }
            },
        )
        accountCreationFlight = flight
        return flight
    }

    private suspend fun runAccountCreation(
        key: UUID,
        email: String,
        setupToken: String,
        completedIdentity: AuthRegistrationCompletion?,
        pendingPersistence: PendingLoginPersistence?,
        password: String?,
        device: AuthDeviceMetadata,
        sessionInstanceId: UUID,
    ): AuthSessionView {
        // A session already obtained only needs saving; no server call is made.
        if (pendingPersistence != null) {
            return view(persistPendingLogin(pendingPersistence))
        }
        if (password == null) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.REGISTRATION_ATTEMPT_NOT_FOUND)
        }
        // The vault is read again inside the flight, so the checks use the state at this point
        // rather than when completeRegistration was called.
        val snapshot = vault.load()
        // As in confirmation, an existing account association does not block this step; an active
        // or login-required state still does.
        requireRegistrationAllowed(snapshot, true)
        val completion = if (completedIdentity != null) {
            completedIdentity
        } else {
            val completed = try {
                // The attempt key is passed as the idempotency key for the server's completion.
                transport.completeRegistration(setupToken, password, key)
            } catch (error: AuthTransportException.EmailAlreadyRegistered) {
                // Clean up the conflicted attempt before surfacing the error.
                finishConflictedRegistration(key)
                throw error
            }
            // The reply must carry the record's normalized email and ids different from ZERO_UUID.
            // Only then is the association marked and the completion cached on the record for
            // retries.
            validateCompletion(completed, email)
            vault.markAccountAssociation()
            mutex.withLock {
                registrationRecords[key]?.completed = completed
            }
            completed
        }
        // The registered identity makes makeLoginCandidate reject a login reply whose user or
        // account id differs from the completion's.
        val intent = LoginIntent(
            email,
            password,
            device,
            RegisteredAccountIdentity(completion.userId, completion.accountId),
        )
        val session = makeLoginCandidate(intent, snapshot, sessionInstanceId)
        // Persisting under a Registration origin lets a retry of this attempt find and reuse the
        // candidate if the vault save fails.
        return view(persistLoginCandidate(session, LoginPersistenceOrigin.Registration(key)))
    }

    // Only the current flight settles. On success the record is dropped. On failure it is kept,
    // with any setup and completion, so completeRegistration can be retried. If
    // discardRegistration flagged it, the record goes together with any pending login it produced.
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
            ++transitionEpoch
            if (succeeded) {
                registrationRecords.remove(key)
                return@withLock
            }
            val record = registrationRecords[key]
            if (record?.discardWhenSettled == true) {
                registrationRecords.remove(key)
                if ((pendingLoginPersistence?.origin as? LoginPersistenceOrigin.Registration)
                    ?.key == key
                ) {
                    pendingLoginPersistence = null
                }
            }
        }
        mutableStateChanges.tryEmit(Unit)
    }

    // Handles a server reply that the email is already registered. The attempt's record and any
    // pending login from it are dropped, so completeRegistration for it afterwards fails with
    // REGISTRATION_ATTEMPT_NOT_FOUND.
    private suspend fun finishConflictedRegistration(key: UUID) {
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

    // Refuses while this attempt is confirming or creating its account; a running submission does
    // not block it. The transport call runs after the lock is released.
    public suspend fun resendRegistrationCode(attempt: AuthRegistrationAttempt) {
        val pendingId = mutex.withLock {
            val record = registrationRecords[attempt.idempotencyKey]
                ?: throw AuthSessionManagerException(
                    AuthSessionManagerException.Kind.REGISTRATION_ATTEMPT_NOT_FOUND
                )
            val id = record.pendingId ?: throw AuthSessionManagerException(
                AuthSessionManagerException.Kind.REGISTRATION_NOT_SUBMITTED
            )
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
        transport.resendRegistrationCode(pendingId)
    }

    // SignedOut with no association lets registration go on. SignedOut with an association passes
    // only when allowAccountAssociation is true. RequiresLogin and Active always throw.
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

    // Rejects a completion whose email differs from the attempt's (compared exactly against the
    // normalized email), or one carrying ZERO_UUID as user or account id.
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

    // A plain login carries no registered identity, so the reply's user and account are not
    // checked against expected values.
    public suspend fun logIn(
        email: String,
        password: String,
        device: AuthDeviceMetadata,
    ): AuthSessionView {
        return logIn(LoginIntent(normalizeEmail(email), password, device, null))
    }

    // Joins a matching login in flight, or waits for a running state load and retries before starting a new one.
    private suspend fun logIn(intent: LoginIntent): AuthSessionView {
        while (true) {
            var pendingFlight: StateLoadFlight? = null
            val flight: LoginFlight? =
                mutex.withLock {
                    // Registration flights are checked before joining, so they refuse even a login
                    // identical to a running one.
                    if (registrationSubmissionFlight != null ||
                        registrationConfirmFlight != null ||
                        accountCreationFlight != null
                    ) {
                        throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                    }
                    // Joining needs an equal LoginIntent. Equality covers email, password, device
                    // and identity, so the same email with another password is refused.
                    loginFlight?.let { existing ->
                        if (existing.intent != intent) {
                            throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                        }
                        return@withLock existing
                    }
                    // Logout and refresh block only a new login; a matching running login was
                    // already joined above.
                    if (logoutFlight != null || refreshFlight != null) {
                        throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                    }
                    // A pending login from account creation blocks. One from logIn is reused for
                    // the same email and dropped for another email.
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
                        pendingFlight = loadFlight
                        null
                    } else {
                        startLoginLocked(intent, pendingPersistence)
                    }
                }
            if (flight != null) {
                val session = awaitFlightResult(flight.deferred)
                // Joiners each build their own view from the shared session.
                return view(session)
            }
            pendingFlight?.let { awaitStateLoad(it) }
        }
    }

    // Caller must hold [mutex].
    private fun startLoginLocked(intent: LoginIntent, pendingPersistence: PendingLoginPersistence?): LoginFlight {
        val flightId = generateId()
        val sessionInstanceId = generateId()
        transitionEpoch += 1
        val deferred = flightScope.async {
            // Both ids go to runLoginDeferred. Unlike the other start helpers, this one wraps no
            // settle step around the flight body.
            runLoginDeferred(pendingPersistence, intent, sessionInstanceId = sessionInstanceId, flightId = flightId)
        }
        val flight = LoginFlight(id = flightId, intent = intent, deferred = deferred)
        loginFlight = flight
        return flight
    }

    // Clears the login flight only if it is still this one. Registration records are also cleared
    // when no registration flight runs, and the epoch is not bumped.
    internal suspend fun settleLogin(flightId: UUID) {
        mutex.withLock {
            if (loginFlight?.id == flightId) {
                loginFlight = null
                if (
                    registrationSubmissionFlight == null &&
                    registrationConfirmFlight == null &&
                    accountCreationFlight == null
                ) {
                    registrationRecords.clear()
                }
            }
        }
        mutableStateChanges.tryEmit(Unit)
    }

    internal suspend fun makeLoginCandidate(
        intent: LoginIntent,
        snapshot: AuthCredentialSnapshot,
        sessionInstanceId: UUID,
    ): StoredAuthSession {
        // An active vault session blocks a new login; RequiresLogin and SignedOut proceed.
        if (snapshot.state is AuthCredentialState.Active) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.ALREADY_AUTHENTICATED)
        }
        // The installation id from the snapshot is sent as the device id, and makeLoginSession
        // later requires the reply to echo it.
        val response = transport.login(
            AuthLoginRequest(
                email = intent.email,
                password = intent.password,
                deviceId = snapshot.installationId,
                deviceName = intent.device.name,
                appVersion = intent.device.appVersion,
            ),
        )
        // For a registration login, the reply must name the same user and account as the
        // completion.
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
        // Stores the candidate before saving it, so a failed save leaves it to be reused. An equal
        // pending entry is accepted again; a different one means another login is mid-save, and
        // this one is refused.
        val persistence = PendingLoginPersistence(origin = origin, session = session)
        mutex.withLock {
            pendingLoginPersistence?.let { existing ->
                if (existing != persistence) {
                    throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                }
            }
            pendingLoginPersistence = persistence
            if (origin is LoginPersistenceOrigin.Registration) {
                // Once the candidate is held, the registration password is no longer needed for a
                // retry and is dropped.
                registrationRecords[origin.key]?.password = null
            }
        }
        return persistPendingLogin(persistence)
    }

    internal suspend fun persistPendingLogin(candidate: PendingLoginPersistence): StoredAuthSession {
        // A candidate that was replaced or cleared since it was stored counts as superseded and is
        // not saved.
        mutex.withLock {
            if (pendingLoginPersistence != candidate) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
            }
        }
        try {
            // Saved with no expected revision. On success, or on a revision mismatch, the pending
            // entry is cleared; any other vault error leaves it set for a retry.
            vault.saveActiveSession(candidate.session, null)
        } catch (error: AuthCredentialVaultException) {
            if (error.kind != AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH) throw error
            // The vault may already hold this session; accept it only if it is still the active one.
            val persisted = runCatching { vault.load() }
                .getOrNull()
                ?.let { it.state as? AuthCredentialState.Active }
            mutex.withLock {
                if (pendingLoginPersistence == candidate) pendingLoginPersistence = null
            }
            // Returns the vault's session when it equals the candidate. A different session, no
            // active session or a failed reload gives OPERATION_SUPERSEDED.
            if (persisted?.session == candidate.session) return persisted.session
            throw AuthSessionManagerException(
                AuthSessionManagerException.Kind.OPERATION_SUPERSEDED
            )
        }
        mutex.withLock {
            if (pendingLoginPersistence == candidate) pendingLoginPersistence = null
        }
        return candidate.session
    }

    @Throws(AuthSessionManagerException::class)
    suspend fun refreshSession(): AuthSessionView {
        // Checks twice: once before loading the session and again after, since loadActiveSession
        // suspends and a transition may begin meanwhile. A refresh started in between is joined
        // rather than refused.
        while (true) {
            val activeRefresh: Flight<StoredAuthSession>?
            val activeStateLoad: StateLoadFlight?
            mutex.withLock {
                // A running registration submission does not block a refresh; the other
                // transitions and a pending login do.
                if (accountCreationFlight != null || registrationConfirmFlight != null ||
                    pendingLoginPersistence != null || loginFlight != null || logoutFlight != null
                ) {
                    throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS
                    )
                }
                activeRefresh = refreshFlight
                // A state load is waited for only when no refresh is running to join.
                activeStateLoad = if (activeRefresh == null) stateLoadFlight else null
            }
            if (activeRefresh != null) {
                return view(awaitFlightResult(activeRefresh.deferred))
            }
            if (activeStateLoad != null) {
                awaitStateLoad(activeStateLoad)
                continue
            }

            val session = loadActiveSession()
            val pendingRefresh: Flight<StoredAuthSession>?
            mutex.withLock {
                pendingRefresh = refreshFlight
                if (pendingRefresh == null &&
                    (
                        accountCreationFlight != null || registrationConfirmFlight != null ||
                            pendingLoginPersistence != null || loginFlight != null || logoutFlight != null
                     )
                ) {
                    throw AuthSessionManagerException(
                        AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS
                    )
                }
            }
            if (pendingRefresh != null) {
                return view(awaitFlightResult(pendingRefresh.deferred))
            }
            // A refresh token that has expired, or expires exactly now, cannot be used.
            // requireLogin records INACTIVITY_EXPIRED and throws.
            if (!session.refreshTokenExpiresAt.isAfter(clock.instant())) {
                requireLogin(session, AuthRequiresLoginReason.INACTIVITY_EXPIRED)
            }
            return view(startRefresh(session))
        }
    }

    // Joins the running refresh or starts one; the result is awaited outside the lock.
    private suspend fun startRefresh(session: StoredAuthSession): StoredAuthSession {
        // The transition checks repeat inside the lock because replacementDeletionCredential and
        // replacementSyncCredential call this directly.
        val currentFlight = mutex.withLock {
            refreshFlight ?: run {
                if (accountCreationFlight != null || registrationConfirmFlight != null ||
                    pendingLoginPersistence != null || loginFlight != null || logoutFlight != null
                ) {
                    throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                }
                val nextId = generateId()
                // Bumped at start; settleRefresh does not bump it again.
                val nextEpoch = transitionEpoch + 1L
                transitionEpoch = nextEpoch
                val deferred = flightScope.async {
                    try {
                        val result = performRefresh(session)

                        settleRefresh(nextId)
                        result
                    } catch (error: Throwable) {
                        settleRefresh(nextId)
                        throw error
                    }
                }
                Flight(nextId, deferred).also { refreshFlight = it }
            }
        }
        return awaitFlightResult(currentFlight.deferred)
    }

    private suspend fun settleRefresh(flightId: UUID) {
        mutex.withLock {
            if (refreshFlight?.id == flightId) {
                refreshFlight = null
            }
        }
        mutableStateChanges.tryEmit(Unit)
    }

    // Marks the refresh uncertain before contacting the server, using the session's revision as
    // the expected one. A mismatch means the session already changed, and the refresh is
    // superseded.
    private suspend fun performRefresh(session: StoredAuthSession): StoredAuthSession {
        try {
            vault.markRefreshUncertain(session.revision)
        } catch (e: AuthCredentialVaultException) {
            if (e.kind == AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
            }
            throw e
        }

        val successor: StoredAuthSession
        try {
            val response = transport.refresh(session.refreshToken)
            // makeRefreshSuccessor and the vault save share the try with the server call, so their
            // failures are classified the same way.
            successor = makeRefreshSuccessor(response, session)
            vault.saveActiveSession(successor, session.revision)
        } catch (e: Throwable) {
            // The classifier decides the outcome. NOT_DELIVERED clears the marker and rethrows the
            // original error, REJECTED forces login with SESSIONS_REVOKED, and AMBIGUOUS forces
            // login with no reason.
            when (AuthRefreshFailureClassifier.classify(e)) {
                AuthRefreshFailure.NOT_DELIVERED -> {
                    // The request never reached the server, so the old session is still valid.
                    try {
                        vault.clearRefreshUncertainty(session.revision)
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (clearFailure: Exception) {
                        // If the marker cannot be cleared, the session is closed as in the
                        // ambiguous case.
                        throw closeUncertainRefresh(session.revision, null)
                    }
                    throw e
                }
                AuthRefreshFailure.REJECTED ->
                    throw closeUncertainRefresh(session.revision, AuthRequiresLoginReason.SESSIONS_REVOKED)
                AuthRefreshFailure.AMBIGUOUS ->
                    throw closeUncertainRefresh(session.revision, null)
            }
        }

        // The successor is already saved; failing to clear the marker is not fatal.
        runCatching {
            vault.clearRefreshUncertainty(session.revision)
        }
        return successor
    }

    // Returns the exception for the caller to throw instead of throwing it. Success and an
    // unpersisted denial both give REQUIRES_LOGIN; a revision mismatch gives OPERATION_SUPERSEDED
    // and leaves the newer session alone.
    private suspend fun closeUncertainRefresh(
        revision: AuthSessionRevision,
        reason: AuthRequiresLoginReason?,
    ): AuthSessionManagerException {
        try {
            vault.markRequiresLogin(revision, reason)
            return AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
        } catch (e: AuthCredentialVaultException) {
            if (e.kind == AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH) {
                return AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
            }
            // The vault could not persist the denial, so remember it in memory.
            mutex.withLock {
                deniedSession = DeniedSession(revision, reason)
            }
            return AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
        }
    }

    public suspend fun logOut(): Unit {
        while (true) {
            // Set when a state load or refresh must finish first; it stays null when a logout
            // flight is joined.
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
                // A running logout is joined. Otherwise a running state load or refresh, checked
                // in that order, is waited for before a new logout starts.
                logoutFlight ?: run {
                    activeOwnerLogout = stateLoadFlight?.deferred ?: refreshFlight?.deferred
                    if (activeOwnerLogout == null) startLogoutLocked { performLogout() } else null
                }
            }
            if (logout != null) {
                // Errors from the logout flight, including a joined one, propagate and skip the
                // record cleanup below.
                awaitFlightResult(logout.deferred)
                break
            }
            // Another operation owns the session; wait for it to settle, then check again.
            runCatching { activeOwnerLogout?.await() }
        }
        // After a logout, local registration records are dropped unless a registration flight is
        // still running.
        mutex.withLock {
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
                // Unlike logOut, this waits for a running logout instead of joining it, so the
                // deletion still runs on the next pass.
                activeOwnerLogout = logoutFlight?.deferred ?: stateLoadFlight?.deferred ?: refreshFlight?.deferred
                // The vault performs the deletion inside a logout flight, so other operations see
                // it as a logout in progress.
                if (activeOwnerLogout == null) startLogoutLocked { vault.completeAccountDeletion(binding) } else null
            }
            if (logout != null) {
                awaitFlightResult(logout.deferred)
                break
            }
            // Another operation owns the session; wait for it to settle, then check again.
            runCatching { activeOwnerLogout?.await() }
        }
        // Once deletion succeeds, registration records and any pending login are cleared
        // unconditionally.
        mutex.withLock {
            registrationRecords.clear()
            pendingLoginPersistence = null
        }
    }

    public suspend fun resetUnreadableSession() {
        val target: Flight<Unit>?
        val attachTo: Deferred<*>?
        var retry = false
        mutex.withLock {
            if (
                accountCreationFlight != null ||
                registrationConfirmFlight != null ||
                pendingLoginPersistence != null ||
                loginFlight != null
            ) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
            }
            // A running logout is joined instead of starting a second reset. A running state load
            // or refresh is waited for, and the reset is then tried again. Checked in that order.
            val logout = logoutFlight
            if (logout != null) {
                target = null
                attachTo = logout.deferred
            } else {
                val stateLoad = stateLoadFlight
                if (stateLoad != null) {
                    target = null
                    attachTo = stateLoad.deferred
                    retry = true
                } else {
                    val refresh = refreshFlight
                    if (refresh != null) {
                        target = null
                        attachTo = refresh.deferred
                        retry = true
                    } else {
                        target = startLogoutLocked { vault.resetUnreadableCredentialState() }
                        attachTo = null
                    }
                }
            }
        }
        if (target != null) {
            awaitFlightResult(target.deferred)
        } else {
            try {
                attachTo?.await()
            } catch (_: Throwable) {
                // The outcome of a flight that was already running is ignored here.
            }
        }
        // After waiting for a load or refresh, the whole reset is tried again. A joined logout
        // ends here without the vault reset itself running.
        if (retry) return resetUnreadableSession()
        // Unlike logout, the reset also forgets any in-memory denial.
        mutex.withLock {
            registrationRecords.clear()
            pendingLoginPersistence = null
            deniedSession = null
        }
    }

    // Must be called while holding the mutex.
    private fun startLogoutLocked(operation: suspend () -> Unit): Flight<Unit> {
        val id = generateId()
        // Only the start bumps the epoch; settleLogout does not.
        transitionEpoch += 1
        val deferred = flightScope.async {
            try {
                operation()
            } finally {
                settleLogout(id)
            }
        }
        val flight = Flight(id, deferred)
        logoutFlight = flight
        return flight
    }

    internal suspend fun settleLogout(flightId: UUID) {
        mutex.withLock {
            // Only the current logout is cleared, but the signal is sent in every case.
            if (logoutFlight?.id == flightId) {
                logoutFlight = null
            }
        }
        mutableStateChanges.tryEmit(Unit)
    }

    /** Returns the account/session identity required by deletion. */
    suspend fun currentDeletionBinding(): AccountDeletionBinding {
        // Waits out a running refresh but never starts one, so the binding may carry the revision
        // of an expired access token.
        val session = sessionWithoutRefreshing()
        return AccountDeletionBinding(
            accountId = session.accountId,
            userId = session.userId,
            deviceId = session.deviceId,
            sessionRevision = session.revision,
        )
    }
    
    /** Issues a credential for the current account/device/access-token revision. */
    suspend fun deletionCredential(expectedBinding: AccountDeletionBinding): AccountDeletionCredential {
        // Only account, user and device are checked against the expected binding. Its revision is
        // not compared, and the credential carries the current one.
        val session = sessionWithoutRefreshing()
        return makeDeletionCredential(session, expectedBinding)
    }
    
    /**
     * Refreshes only the current generation's access token before replay.
     *
     * @throws AuthSessionManagerException when deletion context changed or refresh is unsafe.
     */
    @Throws(AuthSessionManagerException::class)
    suspend fun replacementDeletionCredential(
        afterUnauthorized: AccountDeletionCredential,
    ): AccountDeletionCredential {
        val session = sessionWithoutRefreshing()
        val observed = makeDeletionCredential(session, afterUnauthorized.binding)
        // A different sessionInstanceId means a new login replaced the session the failed request
        // used.
        if (observed.sessionRevision.sessionInstanceId !=
            afterUnauthorized.sessionRevision.sessionInstanceId
        ) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
        }
    
        // Example: the failed request used generation 3 and the vault now holds generation 4, so
        // the newer credential is returned without refreshing. A different revision at generation
        // 3 or lower is superseded.
        if (observed.sessionRevision != afterUnauthorized.sessionRevision) {
            if (observed.sessionRevision.generation <= afterUnauthorized.sessionRevision.generation) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
            }
            // Another operation already completed rotation; retry with
            // the newer credential instead of forcing a duplicate refresh.
            return observed
        }
    
        // With a usable refresh token, the current session is refreshed, or a running refresh is
        // joined. An expired one forces login with INACTIVITY_EXPIRED.
        if (session.refreshTokenExpiresAt.isAfter(clock.instant())) {
            startRefresh(session)
        } else {
            requireLogin(session, AuthRequiresLoginReason.INACTIVITY_EXPIRED)
        }
    
        // The credential is rebuilt from a fresh read so it carries the successor's revision and
        // token.
        return makeDeletionCredential(
            sessionWithoutRefreshing(),
            afterUnauthorized.binding,
        )
    }
    
    /**
     * Validates that credential's current active generation and access-token
     * boundary without refreshing an otherwise usable token.
     */
    suspend fun validateCurrentDeletionBinding(credential: AccountDeletionCredential) {
        val session = sessionWithoutRefreshing()
        // The credential is built only for its checks and then discarded; a mismatch or an
        // unusable session surfaces as an exception.
        makeDeletionCredential(session, credential.binding)
    }
    
    /** Revokes the active access token remotely and clears the local credentials. */
    private suspend fun performLogout()  {
        val snapshot = vault.load()
        // SignedOut returns at once, and RequiresLogin is cleared locally with no expected
        // revision and no server call.
        val active = when (val state = snapshot.state) {
    
            AuthCredentialState.SignedOut -> return
            is AuthCredentialState.RequiresLogin -> {
                vault.signOut(expectedRevision = null)
                return
            }
    
            is AuthCredentialState.Active -> state.session
        }
    
        // A session for another device is closed locally instead of being logged out remotely.
        if (active.deviceId != snapshot.installationId) {
            persistRequiresLoginOrFailClosed(active, reason = null)
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
        }
    
        val now = clock.instant()
        // Example with the default 60-second leeway: an access token expiring 30 seconds from now
        // is refreshed first if the refresh token has not expired. One expiring in 90 seconds is
        // used as is.
        val usableActive = if (!active.accessTokenExpiresAt.isAfter(now.plus(accessTokenLeeway))) {
            if (!active.refreshTokenExpiresAt.isAfter(now)) {
                persistRequiresLoginOrFailClosed(
                    active,
                    AuthRequiresLoginReason.INACTIVITY_EXPIRED,
                )
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
            }
            // performRefresh runs inline inside the logout flight, so no refreshFlight is set for
            // it.
            performRefresh(active)
        } else {
            active
        }
    
        try {
            transport.logout(usableActive.accessToken)
        } catch (_: AuthTransportException.Unauthorized) {
            // An unauthorized response counts as a completed remote logout. Local
            // credentials must still be removed if they are unchanged.
        }
        try {
            // The expected revision is the one whose token was just revoked, which is the
            // successor's when a refresh happened. A mismatch means the vault moved on, and the
            // logout is superseded.
            vault.signOut(expectedRevision = usableActive.revision)
        } catch (error: AuthCredentialVaultException) {
            if (error.kind == AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
            }
            throw error
        }
    }

    // Fails with BINDING_MISMATCH when the caller's account or device differs from the session's.
    suspend fun syncCredential(expectedAccountId: UUID, expectedDeviceId: UUID): AccountSyncCredential =
        makeSyncCredential(sessionWithoutRefreshing(), expectedAccountId, expectedDeviceId)

    suspend fun replacementSyncCredential(afterUnauthorized: AccountSyncCredential): AccountSyncCredential {
        val current = sessionWithoutRefreshing()
        val replacement =
            makeSyncCredential(
                session = current,
                expectedAccountId = afterUnauthorized.accountId,
                expectedDeviceId = afterUnauthorized.deviceId,
            )
        // A different session instance, or an older generation, means another operation took over.
        if (replacement.sessionRevision.sessionInstanceId != afterUnauthorized.sessionRevision.sessionInstanceId) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
        }
        if (replacement.sessionRevision != afterUnauthorized.sessionRevision) {
            if (replacement.sessionRevision.generation <= afterUnauthorized.sessionRevision.generation) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
            }
            return replacement
        }
        // An expired refresh token forces login with INACTIVITY_EXPIRED instead of attempting a
        // refresh.
        if (!current.refreshTokenExpiresAt.isAfter(clock.instant())) {
            requireLogin(current, AuthRequiresLoginReason.INACTIVITY_EXPIRED)
        }
        startRefresh(current)
        // Rebuilt from a fresh read so the replacement carries the refreshed token and revision.
        return makeSyncCredential(
            session = sessionWithoutRefreshing(),
            expectedAccountId = afterUnauthorized.accountId,
            expectedDeviceId = afterUnauthorized.deviceId,
        )
    }

    suspend fun invalidateSessionAfterUnauthorized(afterUnauthorized: AccountSyncCredential) {
        // Any failure to read the session, apart from cancellation, leaves nothing matching to
        // invalidate, and the method returns quietly.
        val current =
            try {
                sessionWithoutRefreshing()
            } catch (exception: CancellationException) {
                throw exception
            } catch (ignored: Exception) {
                return
            }

        // Only the exact revision the rejected request used is failed closed; a newer session is
        // left untouched.
        if (current.revision != afterUnauthorized.sessionRevision) {
            return
        }

        failClosed(current, AuthRequiresLoginReason.SERVER_REJECTED_SESSION)
    }

    suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
        expectedAccountId: UUID,
        expectedDeviceId: UUID,
    ) {
        // The lambdas bind the retry helper to this class. A transport Unauthorized is the case it
        // checks for, and credentials, replacements and invalidation come from this class's sync
        // credential methods.
        BoundedUnauthorizedRetry.run(
            isUnauthorized = { it is AuthTransportException.Unauthorized },
            credential = { syncCredential(expectedAccountId, expectedDeviceId) },
            replacementCredential = { replacementSyncCredential(it) },
            invalidateSession = { invalidateSessionAfterUnauthorized(it) },
            block = { credential ->
                transport.changePassword(
                    currentPassword = currentPassword,
                    newPassword = newPassword,
                    accessToken = credential.bearerToken,
                )
            },
        )
    }

    private fun makeSyncCredential(
        session: StoredAuthSession,
        expectedAccountId: UUID,
        expectedDeviceId: UUID,
    ): AccountSyncCredential {
        if (session.accountId != expectedAccountId || session.deviceId != expectedDeviceId) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.BINDING_MISMATCH)
        }
        // The revision is recorded so replacementSyncCredential can later tell whether the token
        // has been rotated.
        return AccountSyncCredential(
            accountId = session.accountId,
            deviceId = session.deviceId,
            sessionRevision = session.revision,
            bearerToken = session.accessToken,
        )
    }

    private fun makeDeletionCredential(
        session: StoredAuthSession,
        expectedBinding: AccountDeletionBinding,
    ): AccountDeletionCredential {
        if (
            session.accountId != expectedBinding.accountId ||
            session.userId != expectedBinding.userId ||
            session.deviceId != expectedBinding.deviceId
        ) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.BINDING_MISMATCH)
        }
        // The returned binding takes the session's current revision, whatever revision the
        // expected binding held.
        return AccountDeletionCredential(
            binding =
                AccountDeletionBinding(
                    accountId = session.accountId,
                    userId = session.userId,
                    deviceId = session.deviceId,
                    sessionRevision = session.revision,
                ),
            bearerToken = session.accessToken,
        )
    }

    // Blocks on every transition except registration submission and state loads. A running refresh
    // is waited for with its outcome ignored, and then the read starts again.
    private suspend fun sessionWithoutRefreshing(): StoredAuthSession {
        while (true) {
            val activeRefresh = mutex.withLock {
                if (accountCreationFlight != null || registrationConfirmFlight != null ||
                    pendingLoginPersistence != null || loginFlight != null || logoutFlight != null
                ) {
                    throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                }
                refreshFlight?.deferred
            }
            if (activeRefresh != null) {
                runCatching { activeRefresh.await() }
                continue
            }
            val session = loadActiveSession()
            // Only hand out the session if no transition started while it was loading.
            val stabilized = mutex.withLock {
                refreshFlight == null && accountCreationFlight == null &&
                    registrationConfirmFlight == null && pendingLoginPersistence == null &&
                    loginFlight == null && logoutFlight == null
            }
            if (stabilized) return session
        }
    }

    private suspend fun loadActiveSession(): StoredAuthSession {
        while (true) {
            val flight = mutex.withLock { startStateLoadIfNeededLocked() }
            val snapshot = awaitStateLoad(flight)
            // A transition since the load started makes the snapshot stale; wait for any refresh and reload.
            val (transitionChanged, activeRefresh) = mutex.withLock {
                val changed = transitionEpoch != flight.transitionEpoch
                // Only a running refresh is awaited before reloading; other transitions trigger an
                // immediate reload.
                changed to if (changed) refreshFlight?.deferred else null
            }
            if (transitionChanged) {
                runCatching { activeRefresh?.await() }
                continue
            }
            val session = when (val state = snapshot.state) {
                is AuthCredentialState.Active -> state.session
                AuthCredentialState.SignedOut -> throw AuthSessionManagerException(AuthSessionManagerException.Kind.SIGNED_OUT)
                is AuthCredentialState.RequiresLogin -> throw AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
            }
            // A device mismatch fails the session closed with no reason.
            if (session.deviceId != snapshot.installationId) {
                failClosed(session, null)
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
            }
            val denied = mutex.withLock { deniedSession }
            // A denial still held in memory for this exact revision is retried in the vault before
            // the caller is told to log in.
            if (denied?.revision != session.revision) {
                return session
            }
            failClosed(session, denied.reason)
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
        }
    }

    // Caller holds [mutex]; the load clears its own flight once it has finished, successfully or not.
    private fun startStateLoadIfNeededLocked(): StateLoadFlight {
        stateLoadFlight?.let { return it }
        val id = generateId()
        val deferred = flightScope.async {
            try {
                // The flight's body is this one vault read, and every concurrent reader awaits it.
                vault.load()
            } finally {
                // The field is cleared inside the deferred, before any awaiter resumes, so the
                // next call after a finished load starts a fresh one. The id check keeps this from
                // clearing a later load.
                mutex.withLock {
                    if (stateLoadFlight?.id == id) {
                        stateLoadFlight = null
                    }
                }
            }
        }
        // The epoch is captured when the load starts, not when it finishes.
        val flight = StateLoadFlight(id, transitionEpoch, deferred)
        stateLoadFlight = flight
        return flight
    }

    private suspend fun awaitStateLoad(flight: StateLoadFlight): AuthCredentialSnapshot =
        awaitFlightResult(flight.deferred)

    // A shared flight may complete after the caller was cancelled; surface that cancellation here.
    private suspend fun <Value> awaitFlightResult(deferred: Deferred<Value>): Value {
        // Failures of the flight, including its cancellation, are rethrown to every awaiting
        // caller.
        val result = deferred.await()
        coroutineContext.ensureActive()
        return result
    }

    // Records the denial in memory and bumps the epoch before writing the vault, so readers see
    // the session as denied even if the write fails. The in-memory denial is dropped only when the
    // write succeeds or a newer revision is found.
    private suspend fun failClosed(
        session: StoredAuthSession,
        reason: AuthRequiresLoginReason?,
    ) {
        mutex.withLock {
            deniedSession = DeniedSession(session.revision, reason)
            transitionEpoch += 1
        }
        persistRequiresLoginClearingDenied(session, reason)
        mutableStateChanges.tryEmit(Unit)
    }

    // Returns the first running transition in this fixed order; state loads are not included.
    private fun anyTransitionFlightLocked(): Deferred<*>? =
        registrationSubmissionFlight?.deferred
            ?: registrationConfirmFlight?.deferred
            ?: accountCreationFlight?.deferred
            ?: loginFlight?.deferred
            ?: refreshFlight?.deferred
            ?: logoutFlight?.deferred

    // Same steps as failClosed with a required reason, then always throws REQUIRES_LOGIN.
    private suspend fun requireLogin(
        session: StoredAuthSession,
        reason: AuthRequiresLoginReason,
    ): Nothing {
        mutex.withLock {
            deniedSession = DeniedSession(session.revision, reason)
            transitionEpoch += 1
        }
        persistRequiresLoginClearingDenied(session, reason)
        mutableStateChanges.tryEmit(Unit)
        throw AuthSessionManagerException(
            AuthSessionManagerException.Kind.REQUIRES_LOGIN,
        )
    }

    // Pairs a session revision with the reason it was denied; a null reason is reported as
    // RequiresLogin(null).
    private data class DeniedSession(
        val revision: AuthSessionRevision,
        val reason: AuthRequiresLoginReason?,
    )

    // Success and a revision mismatch both clear the denial. Other vault errors keep it so later
    // reads retry, and non-vault errors propagate.
    private suspend fun persistRequiresLoginClearingDenied(
        session: StoredAuthSession,
        reason: AuthRequiresLoginReason?,
    ) {
        try {
            vault.markRequiresLogin(
                expectedRevision = session.revision,
                reason = reason,
            )
            mutex.withLock {
                deniedSession = null
            }
        } catch (error: AuthCredentialVaultException) {
            // A newer session replaced this one; any other vault failure is ignored.
            if (error.kind == AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH) {
                mutex.withLock {
                    deniedSession = null
                }
            }
        }
    }

    // Differs from persistRequiresLoginClearingDenied in three ways. A revision mismatch throws
    // OPERATION_SUPERSEDED, another vault error sets the in-memory denial, and success leaves
    // deniedSession as it was.
    private suspend fun persistRequiresLoginOrFailClosed(
        session: StoredAuthSession,
        reason: AuthRequiresLoginReason?,
    ) {
        try {
            vault.markRequiresLogin(
                expectedRevision = session.revision,
                reason = reason,
            )
        } catch (error: AuthCredentialVaultException) {
            if (error.kind == AuthCredentialVaultException.Kind.SESSION_REVISION_MISMATCH) {
                throw AuthSessionManagerException(AuthSessionManagerException.Kind.OPERATION_SUPERSEDED)
            }
            // The vault could not record the state, so the denial is kept in memory instead.
            mutex.withLock {
                deniedSession = DeniedSession(
                    revision = session.revision,
                    reason = reason,
                )
            }
        }
    }

    private fun makeLoginSession(
        response: AuthSessionResponse,
        email: String,
        installationId: UUID,
        sessionInstanceId: UUID,
    ): StoredAuthSession {
        // A reply for a device other than this installation is rejected.
        if (response.deviceId != installationId) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.INVALID_SESSION_RESPONSE)
        }
        validateExpiries(response)
        // A fresh login starts at generation 1 under the flight's sessionInstanceId; constructor
        // validation errors become INVALID_SESSION_RESPONSE.
        return try {
            StoredAuthSession(
                email = email,
                accessToken = response.accessToken,
                refreshToken = response.refreshToken,
                accessTokenExpiresAt = response.accessTokenExpiresAt,
                refreshTokenExpiresAt = response.refreshTokenExpiresAt,
                userId = response.userId,
                accountId = response.accountId,
                deviceId = response.deviceId,
                sessionInstanceId = sessionInstanceId,
                generation = 1,
            )
        } catch (_: StoredAuthSessionValidationException) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.INVALID_SESSION_RESPONSE)
        }
    }

    private fun makeRefreshSuccessor(
        response: AuthSessionResponse,
        predecessor: StoredAuthSession,
    ): StoredAuthSession {
        // A refresh may rotate tokens and expiries but not user, account or device.
        if (
            response.userId != predecessor.userId ||
            response.accountId != predecessor.accountId ||
            response.deviceId != predecessor.deviceId
        ) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.INVALID_SESSION_RESPONSE)
        }
        validateExpiries(response)
        // Example: generation 7 becomes 8 with the same sessionInstanceId and email. At
        // Long.MAX_VALUE the increment would overflow, so GENERATION_OVERFLOW is thrown instead.
        if (predecessor.generation == Long.MAX_VALUE) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.GENERATION_OVERFLOW)
        }
        return try {
            StoredAuthSession(
                email = predecessor.email,
                accessToken = response.accessToken,
                refreshToken = response.refreshToken,
                accessTokenExpiresAt = response.accessTokenExpiresAt,
                refreshTokenExpiresAt = response.refreshTokenExpiresAt,
                userId = response.userId,
                accountId = response.accountId,
                deviceId = response.deviceId,
                sessionInstanceId = predecessor.sessionInstanceId,
                generation = predecessor.generation + 1,
            )
        } catch (_: StoredAuthSessionValidationException) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.INVALID_SESSION_RESPONSE)
        }
    }

    // Example: with now at 10:00, an access token to 10:15 and a refresh token to 10:15 is
    // rejected, because the refresh expiry must be strictly later. An access token to 10:15 with a
    // refresh token to 11:00 passes.
    private fun validateExpiries(response: AuthSessionResponse) {
        val now = clock.instant()
        if (
            !response.accessTokenExpiresAt.isAfter(now) ||
            !response.refreshTokenExpiresAt.isAfter(response.accessTokenExpiresAt)
        ) {
            throw AuthSessionManagerException(AuthSessionManagerException.Kind.INVALID_SESSION_RESPONSE)
        }
    }

    // Data-class equality over all four fields decides whether a logIn call may join the running
    // login.
    internal data class LoginIntent(
        val email: String,
        val password: String,
        val device: AuthDeviceMetadata,
        val registeredIdentity: RegisteredAccountIdentity?,
    )

    // Registration carries the attempt key that produced a pending login; Standalone carries the
    // normalized email of a logIn.
    sealed interface LoginPersistenceOrigin {
        data class Registration(val key: UUID) : LoginPersistenceOrigin
        data class Standalone(val email: String) : LoginPersistenceOrigin
    }

    // Fields fill in as the attempt advances: pendingId after submission, setup after
    // confirmation, completed after server completion. The password is set by completeRegistration
    // and cleared once a login candidate is held or the attempt is discarded.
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

    internal data class RegisteredAccountIdentity(
        val userId: UUID,
        val accountId: UUID,
    )

    // persistLoginCandidate and persistPendingLogin compare it by equality to tell whether the
    // stored entry is still this candidate.
    internal data class PendingLoginPersistence(
        val origin: LoginPersistenceOrigin,
        val session: StoredAuthSession,
    )

    // transitionEpoch holds the value captured when the load started.
    private class StateLoadFlight(val id: UUID, val transitionEpoch: Long, val deferred: Deferred<AuthCredentialSnapshot>)

    internal class Flight<Value>(val id: UUID, val deferred: Deferred<Value>)
    // registrationKey is the attempt key a joining call must match.
    private class KeyedFlight<Value>(val id: UUID, val registrationKey: UUID, val deferred: Deferred<Value>)
    // intent is compared on join. The result is the raw session, which each caller maps to a view.
    internal class LoginFlight(val id: UUID, val intent: LoginIntent, val deferred: Deferred<StoredAuthSession>)

    companion object {
        /**
         * Exposes identity, email, expiries and generation, but neither token.
         */
        fun view(session: StoredAuthSession) = AuthSessionView(
            userId = session.userId,
            accountId = session.accountId,
            deviceId = session.deviceId,
            email = session.email,
            accessTokenExpiresAt = session.accessTokenExpiresAt,
            refreshTokenExpiresAt = session.refreshTokenExpiresAt,
            generation = session.generation,
        )

        /**
         * Trims surrounding whitespace and lowercases with Kotlin's locale-independent
         * lowercase(), so " MiXeD " becomes "mixed".
         */
        fun normalizeEmail(email: String) = email.trim().lowercase()
    }
}
