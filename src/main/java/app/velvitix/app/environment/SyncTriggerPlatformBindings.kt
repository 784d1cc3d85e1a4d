package app.velvitix.app.environment

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.velvitix.core.auth.session.AuthSessionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/** Binds Android lifecycle, network, and background-work signals to the sync coordinator. */
internal object SyncTriggerPlatformBindings {
  private const val BACKGROUND_FLUSH_WORK_NAME = "sync-background-flush"

  private val bound = AtomicBoolean(false)

  fun bind(context: Context, container: AppContainer, scope: CoroutineScope) {
    val accountSync = container.accountSync ?: return
    // Binding happens at most once per process, even with concurrent calls. A call without account
    // sync returns before setting the flag, so a later call can still bind.
    if (!bound.compareAndSet(false, true)) {
      return
    }

    val coordinator = accountSync.coordinator
    val application = context.applicationContext

    ProcessLifecycleOwner.get().lifecycle.addObserver(
      object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
          coordinator.appDidBecomeActive()
        }

        override fun onStop(owner: LifecycleOwner) {
          scope.launch {
            // Flush work is queued only when the coordinator returns true.
            if (coordinator.appDidEnterBackground()) {
              enqueueBackgroundFlush(application)
            }
          }
        }
      },
    )

    application.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(
      object : ConnectivityManager.NetworkCallback() {
        // Reports reachability only once per transition from unreachable to reachable.
        private val transitionGuard = AtomicBoolean(false)

        override fun onCapabilitiesChanged(
          network: Network,
          networkCapabilities: NetworkCapabilities,
        ) {
          // A network that has internet but is not yet validated does not count as reachable.
          val reachable = networkCapabilities.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
          ) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

          if (!reachable) {
            // Losing reachability re-arms the guard so the next reachable report notifies again.
            transitionGuard.set(false)
            return
          }
          // Repeated capability callbacks while already reachable notify only once.
          if (transitionGuard.compareAndSet(false, true)) {
            coordinator.networkDidBecomeReachable()
          }
        }

        override fun onLost(network: Network) {
          transitionGuard.set(false)
        }
      },
    )

    scope.launch {
      syncTriggerAuthenticationChanges(accountSync.sessionManager.stateChanges) {
        accountSync.sessionManager.loadState()
      }.collect { state ->
        coordinator.authenticationStateDidChange(state)
      }
    }
  }

  private fun enqueueBackgroundFlush(application: Context) {
    val request = OneTimeWorkRequest.Builder(SyncBackgroundFlushWorker::class.java)
      .apply {
        // Expedited runs are requested only where the worker needs no foreground info.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }
      }
      .setConstraints(
        Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build(),
      )
      .build()

    // REPLACE keeps at most one flush under this name. A newer background entry supersedes any
    // pending one.
    WorkManager.getInstance(application).enqueueUniqueWork(
      BACKGROUND_FLUSH_WORK_NAME,
      ExistingWorkPolicy.REPLACE,
      request,
    )
  }
}

/** Reduces one auth state to its authenticated identity, or null when no identity is authenticated. */
private fun sessionIdentity(state: AuthSessionState): String? =
    when (state) {
        is AuthSessionState.Authenticated -> {
            // Joining all three ids means a switch of account, device or user gives a new
            // identity, so the flow emits true again even while already authenticated, because
            // dedup happens before the Boolean map.
            val session = state.session
            "${session.accountId}/${session.deviceId}/${session.userId}"
        }
        is AuthSessionState.SignedOut,
        is AuthSessionState.RegistrationPendingConfirmation,
        is AuthSessionState.RequiresLogin -> null
    }

/**
 * Live auth-state authentication readiness for sync triggers. It collapses the auth sources to
 * "is there an authenticated identity now" and reads [loadState] once at start and on every emission of
 * [sessionChanges], emitting only when the auth-state-owned identity changes. Any
 * [AuthSessionState.Authenticated] clears the gate; sign-out, required login, or pending-confirmation
 * closes it.
 */
internal fun syncTriggerAuthenticationChanges(
    sessionChanges: Flow<Unit>,
    loadState: suspend () -> AuthSessionState,
): Flow<Boolean> =
    flow {
        // Emit once up front so the current state is evaluated before any change arrives.
        emit(Unit)
        // A signal carries no state; each one triggers a fresh loadState() read downstream.
        sessionChanges.collect { emit(Unit) }
    }
        .map { sessionIdentity(loadState()) }
        .distinctUntilChanged()
        .map { it != null }
