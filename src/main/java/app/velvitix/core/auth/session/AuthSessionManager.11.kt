package app.velvitix.core.auth.session

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AuthSessionManager(
    private val dataSource: AuthSessionRemoteDataSource,
    private val credentialStore: CredentialStore,
    private val sessionStore: AuthSessionStore,
    private val trustedDeviceStore: AuthTrustedDeviceStore,
    private val lifecycleStore: AuthSessionLifecycleStore,
    private val normalizationStore: AuthIdentityNormalizationStore,
    private val generateId: () -> UUID = UUID::randomUUID,
) {
    private val mutex = Mutex()
    /**
     * Flights run in this scope rather than the caller's, so a caller that stops waiting does not
     * cancel work other callers are joined to.
     */
    private val flightScope = CoroutineScope(Job() + Dispatchers.Default)
    private val mutableStateChanges = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 1)
    private var registrationConfirmFlight: KeyedFlight<AuthRegistrationSetupView>? = null
    private var accountCreationFlight: KeyedFlight<AuthSessionView>? = null
    private var pendingLoginPersistence: PendingLoginPersistence? = null
    private var loginFlight: LoginFlight? = null
    private var refreshFlight: Flight<StoredAuthSession>? = null
    private var logoutFlight: Flight<Unit>? = null
    private var transitionEpoch: Long = 0L

    init {
        // With replay of 1, collectors that subscribe before any change still receive an initial
        // signal.
        mutableStateChanges.tryEmit(Unit)
    }

    private class Flight<Value>(
        val id: UUID,
        deferred: Deferred<Value>,
    ) {
        val deferred: Deferred<Value> = deferred
    }

    private class KeyedFlight<Value>(
        val id: UUID,
        val identityKey: String,
        deferred: Deferred<Value>,
    ) {
        val deferred: Deferred<Value> = deferred
    }

    private class PendingLoginPersistence(
        val id: UUID,
        deferred: Deferred<AuthSessionPersistResult>,
    ) {
        val deferred: Deferred<AuthSessionPersistResult> = deferred
        var cancelAfterCompletion: Boolean = false
    }

    private class LoginFlight(
        val id: UUID,
        deferred: Deferred<AuthSessionView?>,
    ) {
        val deferred: Deferred<AuthSessionView?> = deferred
        var persistence: AuthSessionPersistResult? = null
    }

    // Joins the running refresh or starts one; the result is awaited outside the lock.
    private suspend fun startRefresh(session: StoredAuthSession): StoredAuthSession {
        val currentFlight = mutex.withLock {
            refreshFlight ?: run {
                // A new refresh is refused while any other session transition is in flight, though
                // callers can still join a refresh that is already running.
                if (accountCreationFlight != null || registrationConfirmFlight != null ||
                    pendingLoginPersistence != null || loginFlight != null || logoutFlight != null
                ) {
                    throw AuthSessionManagerException(AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS)
                }
                val nextId = generateId()
                val nextEpoch = transitionEpoch + 1L
                transitionEpoch = nextEpoch
                val deferred = flightScope.async {
                    try {
                        val result = performRefresh(session)

                        // Clears the slot only if it still holds this flight's id, so a finishing
                        // flight never drops a newer one.
                        settleRefresh(nextId)
                        result
                    } catch (error: Throwable) {
                        // Settles on failure too, so a thrown refresh never leaves the slot
                        // occupied and blocking later transitions.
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
        // Signalled after the lock is released; tryEmit does not suspend.
        mutableStateChanges.tryEmit(Unit)
    }

}
