/*
 * Drives the account-deletion recovery screen by probing the executor for a pending deletion
 * lifecycle, turning the result into a recovery state, and running resume, discard and reload work
 * in coroutines on the given scope. It exposes three state flows: the current recovery state,
 * whether the user deferred a pre-commit decision, and the last failure note. Every entry point
 * that starts executor work bumps requestRevision first, and each coroutine drops its result if
 * the revision has moved; follow-up reloads reuse that same revision, so a newer call supersedes
 * the whole chain. Operation errors are mapped to OperationFailure, which decides between
 * restarting, retrying, or reloading the stored lifecycle. Phases before COMMIT_MAY_HAVE_STARTED
 * wait for a user password or decision, while later phases are resumed or offered as retries.
 */
package app.velvitix.feature.account.ui

import app.velvitix.core.auth.deletion.AccountDeletionExecutor
import app.velvitix.core.auth.deletion.AccountDeletionExecutorException
import app.velvitix.core.auth.deletion.AccountDeletionLifecycle
import app.velvitix.core.auth.deletion.AccountDeletionLifecycleException
import app.velvitix.core.auth.deletion.AccountDeletionLifecyclePhase
import app.velvitix.core.auth.deletion.AccountDeletionTransportException
import app.velvitix.core.auth.session.AuthSessionManagerException

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Starts in Checking and stays there until something calls revalidate, because nothing here
 * launches a probe on construction.
 */
internal class AccountDeletionRecoveryStateHolder internal constructor(
    private val executor: AccountDeletionExecutor,
    private val coroutineScope: CoroutineScope,
) : AccountDeletionRecoveryPresenter {
    private val mutableRecoveryState = MutableStateFlow<AccountDeletionRecoveryState>(
        AccountDeletionRecoveryState.Checking,
    )
    override val recoveryState: StateFlow<AccountDeletionRecoveryState> =
        mutableRecoveryState.asStateFlow()

    /**
     * Set when the user defers a pre-commit decision. While it is true, route shows Ready for a
     * pre-commit lifecycle instead of prompting again. It is cleared when no lifecycle is stored
     * or when resumeDeferredDecision runs.
     */
    private val mutableHasDeferredRequest = MutableStateFlow(false)
    override val hasDeferredRequest: StateFlow<Boolean> = mutableHasDeferredRequest.asStateFlow()

    /**
     * Holds the note from the most recent mapped operation failure. It is cleared by a successful
     * probe or operation, by a successful discard of an unreadable lifecycle, and by an Other
     * failure whose note is null.
     */
    private val mutableLastFailure = MutableStateFlow<AccountDeletionRecoveryFailureNote?>(null)
    override val lastFailure: StateFlow<AccountDeletionRecoveryFailureNote?> =
        mutableLastFailure.asStateFlow()

    /**
     * Each probe, operation, and discard mints a revision before its provider
     * callback can suspend. A response stamped with an older revision is dropped
     * when it returns, so provider completion order cannot choose which state wins.
     */
    private var requestRevision = 0L

    /**
     * Does not set Checking, so the previous state stays visible until the probe settles.
     */
    override fun revalidate() {
        val revision = ++requestRevision
        coroutineScope.launch {
            val lifecycle = try {
                Result.success(executor.pendingLifecycle())
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                Result.failure(exception)
            }
            // A newer revalidate, resume or discard bumped the revision while this probe was
            // suspended, so this result is stale and is dropped.
            if (revision != requestRevision) return@launch
            lifecycle.fold(
                onSuccess = { pending ->
                    mutableLastFailure.value = null
                    route(pending)
                },
                onFailure = { failure ->
                    if (failure is Exception && failure.operationFailure() == OperationFailure.LifecycleUnreadable) {
                        // A failed probe knows no phase, so if the discard also fails the state
                        // ends as CheckFailed rather than RetryRequired.
                        resolveUnreadableLifecycle(preservedPhase = null)
                    } else {
                        mutableRecoveryState.value = AccountDeletionRecoveryState.CheckFailed
                    }
                },
            )
        }
    }

    /**
     * Ignored unless a password or decision prompt is showing, so a repeated tap while Recovering
     * does nothing.
     */
    override fun resume(currentPassword: String?) {
        when (val state = mutableRecoveryState.value) {
            is AccountDeletionRecoveryState.PasswordRequired -> {
                runResume(phase = state.phase, currentPassword = currentPassword)
            }

            is AccountDeletionRecoveryState.DecisionRequired -> {
                // A decision needs no password, so any password passed in is dropped.
                runResume(phase = state.phase, currentPassword = null)
            }

            else -> Unit
        }
    }

    override fun retry() {
        when (val state = mutableRecoveryState.value) {
            is AccountDeletionRecoveryState.RetryRequired -> {
                // A retry for a phase that needs the password goes back to the prompt instead of
                // calling the executor without one.
                if (state.phase.requiresAuthorizationPassword) {
                    mutableRecoveryState.value = AccountDeletionRecoveryState.PasswordRequired(state.phase)
                } else {
                    runResume(phase = state.phase, currentPassword = null)
                }
            }

            AccountDeletionRecoveryState.CheckFailed -> revalidate()

            else -> Unit
        }
    }

    override fun discardPreCommitIntent() {
        // Only acts while a password or decision prompt is shown for a phase before
        // COMMIT_MAY_HAVE_STARTED; otherwise the call is ignored.
        val phase = preCommitDecisionPhase() ?: return
        val revision = ++requestRevision
        // Recovering is set before the coroutine runs, so further resume, discard or defer calls
        // made in that state are ignored.
        mutableRecoveryState.value = AccountDeletionRecoveryState.Recovering(phase)
        coroutineScope.launch {
            val failure = try {
                executor.discardPreCommitIntent()
                null
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                exception.operationFailure()
            }
            if (revision != requestRevision) return@launch
            // The discard outcome is settled the same way as a resume, including the reload of the
            // stored lifecycle.
            applyAfterOperation(failure, phase)
        }
    }

    /**
     * Hides the prompt without calling the executor, so the pending lifecycle stays stored.
     */
    override fun deferDecision() {
        if (preCommitDecisionPhase() == null) return
        mutableHasDeferredRequest.value = true
        mutableRecoveryState.value = AccountDeletionRecoveryState.Ready
    }

    override fun resumeDeferredDecision() {
        // Returns early if nothing was deferred, so no probe is launched.
        if (!mutableHasDeferredRequest.value) return
        mutableHasDeferredRequest.value = false
        revalidate()
    }

    override fun acknowledgeRestart() {
        if (mutableRecoveryState.value !is AccountDeletionRecoveryState.RestartRequired) return
        revalidate()
    }

    private fun preCommitDecisionPhase(): AccountDeletionLifecyclePhase? {
        val phase = when (val state = mutableRecoveryState.value) {
            is AccountDeletionRecoveryState.PasswordRequired -> state.phase
            is AccountDeletionRecoveryState.DecisionRequired -> state.phase
            else -> return null
        }
        // For example, a phase whose order is below COMMIT_MAY_HAVE_STARTED's order is returned,
        // while a phase at or past it gives null, so discard and defer do nothing for it.
        return phase.takeIf { it.order < AccountDeletionLifecyclePhase.COMMIT_MAY_HAVE_STARTED.order }
    }

    private fun route(lifecycle: AccountDeletionLifecycle?) {
        // No stored lifecycle means there is nothing to recover, so any old deferral is dropped.
        if (lifecycle == null) {
            mutableHasDeferredRequest.value = false
            mutableRecoveryState.value = AccountDeletionRecoveryState.Ready
            return
        }

        if (lifecycle.phase.order < AccountDeletionLifecyclePhase.COMMIT_MAY_HAVE_STARTED.order) {
            if (mutableHasDeferredRequest.value) {
                mutableRecoveryState.value = AccountDeletionRecoveryState.Ready
            } else {
                mutableRecoveryState.value = pendingState(lifecycle.phase)
            }
            return
        }

        // From COMMIT_MAY_HAVE_STARTED on, the deletion is resumed without asking and with no
        // password, even if the user deferred.
        runResume(phase = lifecycle.phase, currentPassword = null)
    }

    private fun pendingState(phase: AccountDeletionLifecyclePhase): AccountDeletionRecoveryState =
        when {
            phase.requiresAuthorizationPassword ->
                AccountDeletionRecoveryState.PasswordRequired(phase)

            else ->
                AccountDeletionRecoveryState.DecisionRequired(phase)
        }

    /**
     * Resumes the pending deletion and then settles the shown state from the
     * outcome, reloading the stored lifecycle where the outcome calls for it.
     */
    private fun runResume(
        phase: AccountDeletionLifecyclePhase,
        currentPassword: String?,
    ) {
        // Bumping the revision here also invalidates any probe or operation still in flight, so
        // only this resume can settle the state.
        val revision = ++requestRevision
        mutableRecoveryState.value = AccountDeletionRecoveryState.Recovering(phase)
        coroutineScope.launch {
            val failure = try {
                executor.resumePendingDeletion(currentPassword)
                null
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                exception.operationFailure()
            }
            if (revision != requestRevision) return@launch
            applyAfterOperation(failure, phase)
        }
    }

    /**
     * Definitive outcomes reload the lifecycle and then restart or retry, an unreadable lifecycle
     * is discarded, and every other outcome updates the failure note and reloads through
     * loadAfterOperation.
     */
    private suspend fun applyAfterOperation(
        failure: OperationFailure?,
        priorPhase: AccountDeletionLifecyclePhase,
    ) {
        when (failure) {
            null -> mutableLastFailure.value = null
            // Leaves the last failure note unchanged but still reloads the lifecycle.
            OperationFailure.Cancellation -> Unit
            is OperationFailure.Other -> mutableLastFailure.value = failure.note
            OperationFailure.LifecycleUnreadable -> {
                resolveUnreadableLifecycle(preservedPhase = priorPhase)
                return
            }

            OperationFailure.CommitRequestUnrecognized -> {
                loadAfterDefinitiveResolution(
                    fallbackPhase = priorPhase,
                    restartReason = AccountDeletionRecoveryState.RestartReason.UNRECOGNIZED_BY_SERVER,
                )
                return
            }

            OperationFailure.DefinitiveAuthorizationRejection,
            OperationFailure.AuthorizationSessionRefreshed,
            OperationFailure.AuthorizationExpired,
            OperationFailure.CommitRequestExpired,
            -> {
                loadAfterDefinitiveResolution(
                    fallbackPhase = priorPhase,
                    restartReason = AccountDeletionRecoveryState.RestartReason.NOT_COMMITTED,
                )
                return
            }
        }
        loadAfterOperation(priorPhase)
    }

    private suspend fun resolveUnreadableLifecycle(preservedPhase: AccountDeletionLifecyclePhase?) {
        // Reads the revision without bumping it, because the caller already owns it; any newer
        // call made during the discard wins.
        val revision = requestRevision
        val discarded = try {
            executor.discardUnreadableLifecycle()
            true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            false
        }
        if (revision != requestRevision) return
        if (discarded) {
            mutableLastFailure.value = null
            // After the unreadable record is discarded there is nothing left to resume, so the
            // flow has to start over.
            mutableRecoveryState.value = AccountDeletionRecoveryState.RestartRequired(
                AccountDeletionRecoveryState.RestartReason.UNREADABLE,
            )
        } else {
            // When the discard fails, the caller's phase stays retryable if one is known; a failed
            // probe knows none and shows CheckFailed.
            mutableRecoveryState.value = failClosedProbeState(preservedPhase)
        }
    }

    /**
     * Runs after a definitive credential or server decision: a lifecycle that is
     * still pending stays retryable, otherwise the flow restarts for the given reason.
     */
    private suspend fun loadAfterDefinitiveResolution(
        fallbackPhase: AccountDeletionLifecyclePhase,
        restartReason: AccountDeletionRecoveryState.RestartReason,
    ) {
        // Reuses the caller's revision, so a newer call made during this reload discards the
        // result.
        val revision = requestRevision
        val reloaded = try {
            Result.success(executor.pendingLifecycle())
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            Result.failure(exception)
        }
        if (revision != requestRevision) return
        reloaded.fold(
            onSuccess = { pending ->
                mutableRecoveryState.value = if (pending == null) {
                    // For example, expired authorization followed by no stored lifecycle gives
                    // RestartRequired(NOT_COMMITTED), while a lifecycle still stored in any phase
                    // gives RetryRequired for that phase.
                    AccountDeletionRecoveryState.RestartRequired(restartReason)
                } else {
                    AccountDeletionRecoveryState.RetryRequired(pending.phase)
                }
            },
            onFailure = {
                mutableRecoveryState.value = failClosedProbeState(fallbackPhase)
            },
        )
    }

    /**
     * For example, after a successful resume with nothing stored the state becomes Ready. A stored
     * pre-commit phase prompts again for a password or decision, and a later phase becomes
     * RetryRequired.
     */
    private suspend fun loadAfterOperation(fallbackPhase: AccountDeletionLifecyclePhase) {
        val revision = requestRevision
        val reloaded = try {
            Result.success(executor.pendingLifecycle())
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            Result.failure(exception)
        }
        if (revision != requestRevision) return
        mutableRecoveryState.value = reloaded.fold(
            onSuccess = { pending ->
                if (pending == null) {
                    // Once no lifecycle is stored there is nothing left to defer.
                    mutableHasDeferredRequest.value = false
                    AccountDeletionRecoveryState.Ready
                } else if (pending.phase.order <
                    AccountDeletionLifecyclePhase.COMMIT_MAY_HAVE_STARTED.order
                ) {
                    pendingState(pending.phase)
                } else {
                    AccountDeletionRecoveryState.RetryRequired(pending.phase)
                }
            },
            onFailure = { failClosedProbeState(fallbackPhase) },
        )
    }

    /**
     * With a known phase a failed probe stays retryable for that phase; without
     * one it is reported as a failed check.
     */
    private fun failClosedProbeState(
        preservedPhase: AccountDeletionLifecyclePhase?,
    ): AccountDeletionRecoveryState = preservedPhase?.let {
        AccountDeletionRecoveryState.RetryRequired(it)
    } ?: AccountDeletionRecoveryState.CheckFailed

    /**
     * Classifies an operation error into the branch that applyAfterOperation takes; only Other
     * carries a note for the UI.
     */
    private sealed interface OperationFailure {
        data object AuthorizationExpired : OperationFailure
        data object AuthorizationSessionRefreshed : OperationFailure
        data object Cancellation : OperationFailure
        data object CommitRequestExpired : OperationFailure
        data object CommitRequestUnrecognized : OperationFailure
        data object DefinitiveAuthorizationRejection : OperationFailure
        data object LifecycleUnreadable : OperationFailure

        data class Other(
            val note: AccountDeletionRecoveryFailureNote?,
        ) : OperationFailure
    }

    /**
     * Any exception type or kind not listed maps to Other with no note. A Transport cause that is
     * not an IOException reaches AccountTransportFailure.of as null.
     */
    private fun Exception.operationFailure(): OperationFailure = when (this) {
        is AccountDeletionExecutorException -> when (kind) {
            AccountDeletionExecutorException.Kind.AUTHORIZATION_EXPIRED ->
                OperationFailure.AuthorizationExpired

            AccountDeletionExecutorException.Kind.AUTHORIZATION_SESSION_REFRESHED ->
                OperationFailure.AuthorizationSessionRefreshed

            AccountDeletionExecutorException.Kind.COMMIT_REQUEST_EXPIRED ->
                OperationFailure.CommitRequestExpired

            AccountDeletionExecutorException.Kind.COMMIT_REQUEST_UNRECOGNIZED ->
                OperationFailure.CommitRequestUnrecognized

            else -> OperationFailure.Other(note = null)
        }

        is AccountDeletionLifecycleException -> when (kind) {
            // A corrupt stored lifecycle is the only lifecycle kind that leads to discarding the
            // record.
            AccountDeletionLifecycleException.Kind.CORRUPT_LIFECYCLE ->
                OperationFailure.LifecycleUnreadable

            else -> OperationFailure.Other(note = null)
        }

        is AccountDeletionTransportException.Transport -> OperationFailure.Other(
            AccountDeletionRecoveryFailureNote.Network(AccountTransportFailure.of(cause as? IOException)),
        )

        is AccountDeletionTransportException.RateLimited ->
            OperationFailure.Other(
                AccountDeletionRecoveryFailureNote.RateLimited(retryAfterSeconds),
            )

        is AccountDeletionTransportException.InternalServer,
        is AccountDeletionTransportException.OtherTransportFailure,
        is AccountDeletionTransportException.ProtocolViolation,
        is AccountDeletionTransportException.UnexpectedHttp,
        -> OperationFailure.Other(AccountDeletionRecoveryFailureNote.ServerUnavailable)

        is AccountDeletionTransportException.InvalidBearerToken,
        is AccountDeletionTransportException.InvalidCredentials,
        is AccountDeletionTransportException.InvalidRequest,
        is AccountDeletionTransportException.Unauthorized,
        -> OperationFailure.DefinitiveAuthorizationRejection

        is AuthSessionManagerException -> when (kind) {
            // Both kinds are reported as SessionUnavailable; any other session error carries no
            // note.
            AuthSessionManagerException.Kind.REQUIRES_LOGIN,
            AuthSessionManagerException.Kind.SIGNED_OUT,
            -> OperationFailure.Other(AccountDeletionRecoveryFailureNote.SessionUnavailable)

            else -> OperationFailure.Other(note = null)
        }

        else -> OperationFailure.Other(note = null)
    }
}
