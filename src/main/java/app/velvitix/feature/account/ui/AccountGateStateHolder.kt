/*
 * Maps the auth session manager's state to the gate state the UI observes, published as a
 * StateFlow that starts at Checking. Loads run on the given scope: once at construction, again on
 * each state-change emission, and on request. Resets share the same job slot, so starting either
 * cancels the pending one, and a successful reset ends by reloading.
 */
package app.velvitix.feature.account.ui

import app.velvitix.core.auth.session.AuthCredentialVaultException
import app.velvitix.core.auth.session.AuthSessionManager
import app.velvitix.core.auth.session.AuthSessionState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AccountGateStateHolder(
    private val sessionManager: AuthSessionManager,
    private val coroutineScope: CoroutineScope,
) : AccountGatePresenter {
    private val mutableState = MutableStateFlow<AccountGateState>(AccountGateState.Checking)
    override val gateState = mutableState.asStateFlow()

    /**
     * Each refusal gets a fresh id, so two refusals in a row differ and the StateFlow, which drops
     * equal values, still emits the second.
     */
    private var nextResetRefusalId = 1L
    private var revalidationJob: Job? = null

    init {
        coroutineScope.launch {
            sessionManager.stateChanges.collect { revalidate() }
        }
        revalidate()
    }

    override fun revalidate() {
        // A superseded load is cancelled so it stops at its next suspension point instead of
        // overwriting newer state.
        revalidationJob?.cancel()
        revalidationJob = coroutineScope.launch {
            val nextState = try {
                gateState(sessionManager.loadState())
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                // Any other load failure becomes Unavailable, with a reset offered only when the
                // cause chain proves corruption.
                AccountGateState.Unavailable(
                    canResetCorruptSession = failure.isProvenCorruption(),
                )
            }
            mutableState.value = nextState
        }
    }

    override fun resetUnreadableSession() {
        revalidationJob?.cancel()
        revalidationJob = coroutineScope.launch {
            try {
                sessionManager.resetUnreadableSession()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                mutableState.value = AccountGateState.Unavailable(
                    canResetCorruptSession = failure.isProvenCorruption(),
                    resetRefusalId = nextResetRefusalId,
                )
                // On failure the session is not reloaded, so the screen stays on this Unavailable
                // value.
                nextResetRefusalId += 1
                return@launch
            }
            // The session is reloaded only after a successful reset. This call cancels the current
            // job, which is already at its last step, and launches the reload in the outer scope.
            revalidate()
        }
    }

    companion object {
        /**
         * SignedOut passes its own canRegister through, a pending confirmation always allows
         * registration, and RequiresLogin forbids it.
         */
        fun gateState(state: AuthSessionState): AccountGateState = when (state) {
            is AuthSessionState.SignedOut -> AccountGateState.Locked(
                canRegister = state.canRegister,
                requiresLogin = false,
            )
            is AuthSessionState.RegistrationPendingConfirmation -> AccountGateState.Locked(
                canRegister = true,
                requiresLogin = false,
            )
            is AuthSessionState.RequiresLogin -> AccountGateState.Locked(
                canRegister = false,
                requiresLogin = true,
            )
            is AuthSessionState.Authenticated -> AccountGateState.Authenticated
        }

        /**
         * Walks the exception and its causes until one is null. For example, a wrapper whose cause
         * is a vault exception of kind CORRUPT_CREDENTIAL_STATE counts as proven corruption.
         */
        private fun Throwable.isProvenCorruption(): Boolean = generateSequence<Throwable>(this) { it.cause }
            .any {
                it is AuthCredentialVaultException &&
                    it.kind == AuthCredentialVaultException.Kind.CORRUPT_CREDENTIAL_STATE
            }
    }
}
