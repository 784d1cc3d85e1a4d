package app.velvitix.app.environment

import app.velvitix.core.auth.session.AuthSessionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/** Reduces one auth state to its authenticated identity, or null when no identity is authenticated. */
private fun sessionIdentity(state: AuthSessionState): String? =
    when (state) {
        is AuthSessionState.Authenticated -> {
            // Joining all three ids means a switch of account, device or user gives a new
            // identity, so the flow emits true again even while already authenticated, because
            // dedup happens before the Boolean map.
            val s = state.session
            "${s.accountId}/${s.deviceId}/${s.userId}"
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
