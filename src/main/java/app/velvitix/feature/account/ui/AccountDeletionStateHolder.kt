/*
 * Drives a three-step account-deletion flow (intro, backup, confirm) and publishes its progress as
 * one immutable UI state through a StateFlow. User actions read that state or rewrite it
 * atomically, while backup export and deletion run as coroutines on the injected scope and apply
 * their results through the same compare-and-set update. Alongside the UI state, the holder keeps
 * private mutable state: an export proof recording whether a backup was saved, cancelled or
 * skipped, the prepared export awaiting a document target, and the countdown job. Export has two
 * phases: exportBackup prepares the data and emits an effect carrying a filename, then
 * onExportDocumentResult is called with the chosen target or null. The proof goes to the executor
 * when deletion starts, and onSurfaceAbandoned resets everything unless a deletion is running.
 */
package app.velvitix.feature.account.ui

import app.velvitix.core.auth.deletion.AccountDeletionExecutor
import app.velvitix.core.auth.deletion.AccountDeletionExecutorException
import app.velvitix.core.auth.deletion.AccountDeletionExportProof
import app.velvitix.core.auth.deletion.AccountDeletionPasswordPolicy
import app.velvitix.core.auth.deletion.AccountDeletionRequestValidationError
import app.velvitix.core.auth.deletion.AccountDeletionTransportException
import app.velvitix.core.auth.session.AuthCredentialVaultException
import app.velvitix.core.auth.session.AuthSessionManagerException
import app.velvitix.core.backup.export.backupExportInstant
import app.velvitix.feature.backup.data.BackupDocumentSaveResult
import app.velvitix.feature.backup.data.BackupExportOperations
import app.velvitix.feature.backup.data.BackupPreparationResult
import app.velvitix.feature.backup.data.PreparedBackupExport

import java.time.Clock
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * onDeletionStateChanged is invoked after every deletion attempt ends, whether it succeeded,
 * failed or was cancelled.
 */
class AccountDeletionStateHolder(
    private val executor: AccountDeletionExecutor,
    private val backupExportOperations: BackupExportOperations,
    private val clock: Clock,
    private val coroutineScope: CoroutineScope,
    private val onDeletionStateChanged: () -> Unit
) : AccountDeletionPresenter {

    /**
     * This is the single source of truth for the screen; writes go through the private update
     * below or through replaceDeletionState.
     */
    private val mutableDeletionState = MutableStateFlow(AccountDeletionUiState())

    override val deletionState: StateFlow<AccountDeletionUiState> =
        mutableDeletionState.asStateFlow()

    /**
     * Starts with no recorded outcome; it is replaced, never mutated, on each share completion or
     * skip, and reset on abandonment.
     */
    private var exportProof = AccountDeletionExportProof()
    /**
     * Holds the export between prepare and the document callback; it is cleared as soon as the
     * callback runs, so one export is never saved or discarded twice.
     */
    private var preparedExport: PreparedBackupExport? = null
    private var countdownJob: Job? = null
    /**
     * Gives each export effect a new id so the UI can tell a fresh request from one already
     * handled; two exports get ids 1 and 2.
     */
    private var nextEffectId = 0L

    init {
        // The countdown starts as soon as the holder is built, so continuing from the intro
        // unlocks only after the initial confirmCountdown reaches zero.
        startConfirmCountdown()
    }

    override fun continueFromIntro() {
        val current = mutableDeletionState.value
        // Advances only while still on INTRO and after the countdown has reached zero; otherwise
        // the call does nothing.
        if (current.step == AccountDeletionStep.INTRO && current.confirmCountdown <= 0) {
            mutableDeletionState.update { state ->
                state.copy(step = AccountDeletionStep.BACKUP, feedback = null)
            }
        }
    }

    override fun goBack() {
        // Navigation is blocked while busy so a running operation keeps its step; leaving BACKUP
        // or CONFIRM also hides the skip dialog.
        mutableDeletionState.update { current ->
            if (current.isBusy) {
                current
            } else {
                when (current.step) {
                    // INTRO has no earlier step, so the state is returned unchanged.
                    AccountDeletionStep.INTRO -> current
                    AccountDeletionStep.BACKUP -> current.copy(
                        step = AccountDeletionStep.INTRO,
                        feedback = null,
                        isShowingSkipConfirmation = false
                    )
                    AccountDeletionStep.CONFIRM -> current.copy(
                        step = AccountDeletionStep.BACKUP,
                        feedback = null,
                        isShowingSkipConfirmation = false
                    )
                }
            }
        }
    }

    override fun exportBackup() {
        // The guard runs before launching, so a second tap while busy starts no new preparation.
        if (mutableDeletionState.value.isBusy) {
            return
        }
        coroutineScope.launch {
            mutableDeletionState.update { state ->
                state.copy(
                    isExporting = true,
                    feedback = null
                )
            }
            // The export timestamp comes from the injected clock rather than the system time.
            when (val result = backupExportOperations.prepare(backupExportInstant(clock))) {
                is BackupPreparationResult.Success -> {
                    // Stored before the effect is emitted, so the document callback finds it.
                    preparedExport = result.prepared
                    mutableDeletionState.update { state ->
                        nextEffectId += 1L
                        // isAwaitingDocumentResult stays true until onExportDocumentResult clears
                        // it, and the effect hands the UI the filename to suggest.
                        state.copy(
                            isExporting = false,
                            isAwaitingDocumentResult = true,
                            exportEffect = AccountDeletionExportEffect(
                                id = nextEffectId,
                                filename = result.prepared.filename
                            )
                        )
                    }
                }

                // On failure preparedExport is left unchanged and an error is shown; the step
                // stays BACKUP.
                BackupPreparationResult.Failure -> mutableDeletionState.update { state ->
                    state.copy(
                        isExporting = false,
                        feedback = AccountDeletionFeedback(
                            message = AccountDeletionMessage.ExportFailed,
                            style = AccountFeedbackStyle.ERROR
                        )
                    )
                }
            }
        }
    }

    override fun onExportDocumentResult(targetUri: String?) {
        coroutineScope.launch {
            // Take-and-clear comes first, so a repeated callback sees null and cannot reuse the
            // export.
            val export = preparedExport
            preparedExport = null
            mutableDeletionState.update { state ->
                state.copy(
                    isAwaitingDocumentResult = false,
                    exportEffect = null
                )
            }

            // With no prepared export, any document the picker created is discarded rather than
            // written.
            if (export == null) {
                if (targetUri != null) {
                    backupExportOperations.discardCreatedDocument(targetUri)
                }
                return@launch
            }

            // A null target means no save location was chosen: the prepared data is discarded and
            // the proof records an attempt that neither completed nor errored, while
            // isExportReviewed is left as it was.
            if (targetUri == null) {
                backupExportOperations.discard(export)
                val now = clock.instant()
                exportProof = exportProof.recordingShareCompletion(
                    completed = false,
                    hadError = false,
                    completedAt = now
                )
                mutableDeletionState.update { state ->
                    state.copy(
                        feedback = AccountDeletionFeedback(
                            message = AccountDeletionMessage.ExportCancelled,
                            style = AccountFeedbackStyle.WARNING
                        )
                    )
                }
                return@launch
            }

            // Only a successful save sets isExportReviewed, which continueToConfirm requires; on
            // failure the proof is not updated and only an error is shown.
            when (val result = backupExportOperations.saveToDocument(export, targetUri)) {
                BackupDocumentSaveResult.Success -> {
                    // The same instant feeds the proof and exportCompletedAtEpochMillis, so the UI
                    // shows the recorded time.
                    val now = clock.instant()
                    exportProof = exportProof.recordingShareCompletion(
                        completed = true,
                        hadError = false,
                        completedAt = now
                    )
                    mutableDeletionState.update { state ->
                        state.copy(
                            isExportReviewed = true,
                            exportCompletedAtEpochMillis = now.toEpochMilli(),
                            feedback = AccountDeletionFeedback(
                                message = AccountDeletionMessage.ExportSaved,
                                style = AccountFeedbackStyle.SUCCESS
                            )
                        )
                    }
                }

                is BackupDocumentSaveResult.Failure -> mutableDeletionState.update { state ->
                    state.copy(
                        feedback = AccountDeletionFeedback(
                            message = AccountDeletionMessage.ExportSaveFailed,
                            style = AccountFeedbackStyle.ERROR
                        )
                    )
                }
            }
        }
    }

    override fun requestSkipConfirmation() {
        if (!mutableDeletionState.value.isBusy) {
            // The skip dialog opens only while idle; dismissing it has no such guard.
            mutableDeletionState.update { state -> state.copy(isShowingSkipConfirmation = true) }
        }
    }

    override fun dismissSkipConfirmation() {
        mutableDeletionState.update { state -> state.copy(isShowingSkipConfirmation = false) }
    }

    override fun confirmSkipWithoutBackup() {
        // Records an explicit skip with its time in the proof and marks the export reviewed,
        // moving straight to CONFIRM without the checks continueToConfirm makes.
        exportProof = exportProof.recordingExplicitSkip(clock.instant())
        mutableDeletionState.update { state ->
            state.copy(
                step = AccountDeletionStep.CONFIRM,
                isExportReviewed = true,
                isShowingSkipConfirmation = false,
                feedback = null
            )
        }
    }

    override fun continueToConfirm() {
        val current = mutableDeletionState.value
        // All three must hold: the step is BACKUP, the export was saved or a skip confirmed, and
        // nothing is running.
        if (
            current.step == AccountDeletionStep.BACKUP &&
            current.isExportReviewed &&
            !current.isBusy
        ) {
            mutableDeletionState.update { state ->
                state.copy(step = AccountDeletionStep.CONFIRM, feedback = null)
            }
        }
    }

    override fun onPasswordChanged(value: String) {
        // The policy clips the input, so the state never holds a password longer than its maximum.
        mutableDeletionState.update { state ->
            state.copy(
                password = AccountDeletionPasswordPolicy.limitedToMaximumLength(value)
            )
        }
    }

    override fun requestDeletion() {
        val current = mutableDeletionState.value
        // canRequestDeletion is the only gate before the request.
        if (!current.canRequestDeletion) {
            return
        }
        // The password is copied to a local and wiped from the state before the request starts, so
        // only this coroutine keeps it for the call.
        val temporaryPassword = current.password
        mutableDeletionState.update { state ->
            state.copy(password = "", isDeleting = true, feedback = null)
        }

        coroutineScope.launch {
            var lifecycleKnownAfterFailure = false
            try {
                // The proof's preparation is stamped with the instant at which the call is made.
                executor.start(
                    temporaryPassword,
                    exportProof.preparation(clock.instant())
                )
                // On success only isDeleting is cleared and no feedback is set; the callback lets
                // the owner react to the new lifecycle.
                mutableDeletionState.update { state -> state.copy(isDeleting = false) }
                onDeletionStateChanged()
                return@launch
            } catch (failure: CancellationException) {
                // Cancellation still notifies the owner, then rethrows so the coroutine ends as
                // cancelled; isDeleting is not reset here.
                onDeletionStateChanged()
                throw failure
            } catch (failure: Exception) {
                // An unreadable lifecycle is treated as a possibly pending deletion.
                lifecycleKnownAfterFailure = try {
                    // A non-null pending lifecycle means a deletion may already be under way,
                    // which switches the message to RecoveryRequired. For example, a Transport
                    // failure with a pending lifecycle shows RecoveryRequired as WARNING instead
                    // of TransportFailure as ERROR.
                    executor.pendingLifecycle() != null
                } catch (_: Exception) {
                    true
                }
                mutableDeletionState.update { state ->
                    state.copy(
                        isDeleting = false,
                        feedback = AccountDeletionFeedback(
                            message = failure.safeMessage(
                                requiresRecovery = lifecycleKnownAfterFailure
                            ),
                            style = if (lifecycleKnownAfterFailure ||
                                failure is AccountDeletionExecutorException
                            ) {
                                // A warning is shown when recovery may be needed or the executor
                                // itself rejected the start; other failures with no pending
                                // lifecycle are shown as errors.
                                AccountFeedbackStyle.WARNING
                            } else {
                                AccountFeedbackStyle.ERROR
                            }
                        )
                    )
                }
                onDeletionStateChanged()
            }
        }
    }

    override fun onSurfaceAbandoned() {
        // The password is wiped even when a deletion is running.
        mutableDeletionState.update { state ->
            state.copy(password = "")
        }

        // A running deletion keeps its state, proof and countdown, so its result still lands on
        // this state.
        if (mutableDeletionState.value.isDeleting) {
            return
        }

        val prepared = preparedExport
        preparedExport = null
        exportProof = AccountDeletionExportProof()
        // Everything is reset to defaults and the countdown restarts, cancelling the old job, so
        // the intro timer runs again.
        replaceDeletionState(AccountDeletionUiState())
        startConfirmCountdown()
        if (prepared != null) {
            // preparedExport is already null, so a late document callback takes the export == null
            // path while this discard runs.
            coroutineScope.launch { backupExportOperations.discard(prepared) }
        }
    }

    private fun startConfirmCountdown() {
        // Cancelling first means at most one countdown runs at a time.
        countdownJob?.cancel()
        countdownJob = coroutineScope.launch {
            // If the state already starts at zero, the job ends at once.
            if (mutableDeletionState.value.confirmCountdown > 0) {
                while (true) {
                    delay(1_000L)
                    // The decrement is clamped at zero; from 3 the loop runs three times (3, 2, 1,
                    // 0) and exits after about three seconds.
                    mutableDeletionState.update { state ->
                        state.copy(confirmCountdown = (state.confirmCountdown - 1).coerceAtLeast(0))
                    }
                    if (mutableDeletionState.value.confirmCountdown <= 0) {
                        break
                    }
                }
            }
        }
    }

    /**
     * A plain assignment that skips compare-and-set; it is used only for the full reset.
     */
    private inline fun replaceDeletionState(newState: AccountDeletionUiState) {
        mutableDeletionState.value = newState
    }

    private inline fun MutableStateFlow<AccountDeletionUiState>.update(
        transform: (AccountDeletionUiState) -> AccountDeletionUiState
    ) {
        // Retries until no other writer has changed the value between the read and the write, so
        // transform may run more than once for one call.
        do {
            val current = value
        } while (!compareAndSet(current, transform(current)))
    }

    /**
     * Maps a failure to a user-facing message, and the first matching branch wins:
     * requiresRecovery overrides everything, and each specific transport subtype is checked before
     * the general AccountDeletionTransportException branch. For example, InvalidRequest with
     * PASSWORD_LENGTH gives PasswordLength, and any other validation error gives
     * ServiceUnavailable.
     */
    private fun Exception.safeMessage(requiresRecovery: Boolean): AccountDeletionMessage = when {
        requiresRecovery -> AccountDeletionMessage.RecoveryRequired
        this is AccountDeletionTransportException.InvalidCredentials ->
            AccountDeletionMessage.WrongPassword
        this is AccountDeletionTransportException.RateLimited ->
            AccountDeletionMessage.RateLimited(retryAfterSeconds)
        this is AccountDeletionTransportException.InvalidRequest -> when (error) {
            AccountDeletionRequestValidationError.PASSWORD_LENGTH ->
                AccountDeletionMessage.PasswordLength

            else -> AccountDeletionMessage.ServiceUnavailable
        }

        this is AccountDeletionTransportException.Transport ->
            AccountDeletionMessage.TransportFailure

        this is AccountDeletionTransportException.DeletionInFlight ->
            AccountDeletionMessage.DeletionInFlight

        this is AccountDeletionTransportException.Unauthorized ->
            AccountDeletionMessage.Unauthorized

        this is AccountDeletionTransportException ->
            AccountDeletionMessage.ServiceUnavailable

        // There is no else branch, so every Kind value has to be listed here.
        this is AccountDeletionExecutorException -> when (kind) {
            AccountDeletionExecutorException.Kind.ALREADY_RUNNING ->
                AccountDeletionMessage.AlreadyRunning

            AccountDeletionExecutorException.Kind.AUTHORIZATION_PASSWORD_REQUIRED ->
                AccountDeletionMessage.PasswordRequired

            AccountDeletionExecutorException.Kind.AUTHORIZATION_SESSION_REFRESHED ->
                AccountDeletionMessage.SessionRefreshed

            AccountDeletionExecutorException.Kind.AUTHORIZATION_EXPIRED,
            AccountDeletionExecutorException.Kind.COMMIT_REQUEST_EXPIRED,
            AccountDeletionExecutorException.Kind.COMMIT_REQUEST_UNRECOGNIZED ->
                AccountDeletionMessage.RequestExpired

            AccountDeletionExecutorException.Kind.NO_PENDING_DELETION,
            AccountDeletionExecutorException.Kind.INVALID_LIFECYCLE,
            AccountDeletionExecutorException.Kind.INVALID_PREPARATION,
            AccountDeletionExecutorException.Kind.WIPE_LOCAL_UNAVAILABLE ->
                AccountDeletionMessage.StartFailed

            AccountDeletionExecutorException.Kind.PENDING_DELETION ->
                AccountDeletionMessage.PendingContinues

            AccountDeletionExecutorException.Kind.SESSION_BINDING_MISMATCH ->
                AccountDeletionMessage.BindingChanged
        }

        // Session-manager and credential-vault failures both show SessionChanged; anything else
        // falls back to Generic.
        this is AuthSessionManagerException || this is AuthCredentialVaultException ->
            AccountDeletionMessage.SessionChanged

        else -> AccountDeletionMessage.Generic
    }
}
