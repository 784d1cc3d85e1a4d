/*
 * Runs a backup import as a state machine: a document is requested, then checked in a background
 * job, then reviewed and confirmed, and finally restored, with every step published as one
 * immutable BackupImportUiState. Each public action checks isActive and the current phase, then
 * swaps in a new state; the two background jobs write their results back only if they are still
 * the job stored in operationJob. Requests to the UI, such as opening a picker or resetting the
 * application root, are sent as id-tagged effects and notices. The UI clears them through the
 * consume methods, which do nothing when the id has gone stale.
 */
package app.velvitix.feature.backup.ui

import app.velvitix.feature.backup.data.BackupImportOperations
import app.velvitix.feature.backup.data.BackupImportPreparationFailure
import app.velvitix.feature.backup.data.BackupImportPreparationResult
import app.velvitix.feature.backup.data.BackupImportRestoreResult
import app.velvitix.feature.backup.data.PreparedBackupImport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * countdownSeconds and countdownStepMillis set how many ticks the confirmation dialog counts down
 * and how long each tick lasts.
 */
internal class BackupImportStateHolder(
    private val operations: BackupImportOperations,
    private val coroutineScope: CoroutineScope,
    private val countdownSeconds: Int = DEFAULT_CONFIRMATION_COUNTDOWN_SECONDS,
    private val countdownStepMillis: Long = DEFAULT_COUNTDOWN_STEP_MILLIS,
) : BackupImportPresenter {
    private val mutableState = MutableStateFlow(BackupImportUiState())
    override val backupImportState: StateFlow<BackupImportUiState> = mutableState.asStateFlow()

    /**
     * Ids for effects, notices and dialogs all come from this one counter, starting at 1.
     */
    private var nextEventId = 1L
    private var isActive = false
    /**
     * The result of a successful preflight is kept here and reused by openPreparedRestore,
     * requestBackupRestore and publishRestoreNotice.
     */
    private var preparedImport: PreparedBackupImport? = null
    /**
     * Only one preflight or restore runs at a time; several actions refuse to start while this is
     * non-null.
     */
    private var operationJob: Job? = null
    private var countdownJob: Job? = null

    init {
        // Both limits fail construction with IllegalArgumentException; with a zero countdown,
        // repeat would run no ticks at all.
        require(countdownSeconds > 0) { "countdownSeconds must be positive" }
        require(countdownStepMillis > 0L) { "countdownStepMillis must be positive" }
    }

    override fun activateBackupImport() {
        isActive = true
    }

    override fun deactivateBackupImport() {
        isActive = false
        // While the state reports blocksBackAndActions, deactivation only clears isActive and
        // leaves the jobs and state untouched, so a running restore is not cancelled here.
        if (mutableState.value.blocksBackAndActions) return
        operationJob?.cancel()
        countdownJob?.cancel()
        operationJob = null
        countdownJob = null
        preparedImport = null
        mutableState.value = BackupImportUiState()
    }

    override fun requestBackupDocument() {
        val state = mutableState.value
        // A second request is ignored while a picker is open, a preflight is running, or any
        // operation job exists.
        if (
            !isActive ||
            state.blocksBackAndActions ||
            state.phase == BackupImportPhase.AWAITING_DOCUMENT ||
            state.phase == BackupImportPhase.PREFLIGHTING ||
            operationJob != null
        ) return

        countdownJob?.cancel()
        countdownJob = null
        preparedImport = null
        mutableState.value = BackupImportUiState(
            phase = BackupImportPhase.AWAITING_DOCUMENT,
            effect = BackupImportEffect.OpenDocument(nextId()),
        )
    }

    override fun consumeBackupImportEffect(effectId: Long) {
        val current = mutableState.value
        // The effect is cleared only if its id matches, so a late consume of an old effect cannot
        // remove a newer one.
        if (current.effect?.id == effectId) {
            mutableState.value = current.copy(effect = null)
        }
    }

    override fun onBackupImportDocumentResult(documentReference: String?) {
        if (!isActive || mutableState.value.phase != BackupImportPhase.AWAITING_DOCUMENT) return
        // A null reference, such as a cancelled picker, returns to the default state without a
        // notice.
        if (documentReference == null) {
            mutableState.value = BackupImportUiState()
            return
        }

        mutableState.value = BackupImportUiState(phase = BackupImportPhase.PREFLIGHTING)
        val job = coroutineScope.launch(start = CoroutineStart.LAZY) {
            val currentJob = checkNotNull(coroutineContext[Job])
            try {
                val result = operations.prepare(documentReference)
                // If the job was cancelled while prepare ran, ensureActive throws
                // CancellationException, which the first catch swallows.
                ensureActive()
                // Results are dropped when the holder was deactivated or a newer job has replaced
                // this one.
                if (!isActive || operationJob !== currentJob) return@launch
                when (result) {
                    is BackupImportPreparationResult.Success -> publishPrepared(result.prepared)
                    is BackupImportPreparationResult.Failure -> publishPreparationFailure(result.reason)
                }
            } catch (_: CancellationException) {
                // A cancelled preflight ends without publishing anything.
            } catch (_: Exception) {
                if (isActive && operationJob === currentJob) {
                    publishPreparationFailure(BackupImportPreparationFailure.InvalidContent)
                }
            } finally {
                // The slot is cleared only if it still holds this job, so a newer job's reference
                // survives.
                if (operationJob === currentJob) operationJob = null
            }
        }
        operationJob = job
        job.start()
    }

    /**
     * Unlike the other entry points, this one does not check isActive.
     */
    override fun onBackupImportDocumentLaunchFailed() {
        if (mutableState.value.phase != BackupImportPhase.AWAITING_DOCUMENT) return
        publishPreparationFailure(BackupImportPreparationFailure.DocumentUnavailable)
    }

    override fun openPreparedRestore() {
        val prepared = preparedImport ?: return
        val current = mutableState.value
        if (!isActive || current.blocksBackAndActions || current.isBusy) return
        // Unlike publishPrepared, this copies the current state, so any earlier acknowledgement
        // and notice are kept.
        mutableState.value = current.copy(
            screen = BackupImportScreen.REVIEW,
            phase = BackupImportPhase.READY,
            summary = prepared.summary,
            confirmationDialog = null,
            effect = null,
        )
    }

    override fun leaveRestoreReview() {
        val current = mutableState.value
        if (!isActive || current.blocksBackAndActions) return
        // Going back from an open dialog closes only the dialog and stays on the review screen.
        if (current.confirmationDialog != null) {
            dismissReplacementConfirmation()
            return
        }
        if (current.screen == BackupImportScreen.REVIEW) {
            countdownJob?.cancel()
            countdownJob = null
            mutableState.value = current.copy(
                screen = BackupImportScreen.MAIN,
                confirmationDialog = null,
                effect = null,
            )
        }
    }

    override fun toggleReplacementAcknowledgement() {
        val current = mutableState.value
        if (
            !isActive ||
            current.screen != BackupImportScreen.REVIEW ||
            current.phase != BackupImportPhase.READY ||
            preparedImport == null ||
            current.confirmationDialog != null
        ) return

        // Clearing the acknowledgement is immediate, but setting it always goes through the
        // countdown dialog.
        if (current.isReplacementAcknowledged) {
            mutableState.value = current.copy(isReplacementAcknowledged = false, notice = null)
        } else {
            openReplacementConfirmation()
        }
    }

    override fun dismissReplacementConfirmation() {
        val current = mutableState.value
        if (current.confirmationDialog == null || current.blocksBackAndActions) return
        countdownJob?.cancel()
        countdownJob = null
        mutableState.value = current.copy(confirmationDialog = null)
    }

    override fun confirmReplacementAcknowledgement() {
        val current = mutableState.value
        val dialog = current.confirmationDialog ?: return
        if (
            !isActive ||
            current.phase != BackupImportPhase.READY ||
            preparedImport == null ||
            !dialog.canConfirm
        ) return

        countdownJob?.cancel()
        countdownJob = null
        mutableState.value = current.copy(
            isReplacementAcknowledged = true,
            confirmationDialog = null,
            notice = notice(BackupImportNoticeKind.READY_TO_RESTORE),
        )
    }

    override fun requestBackupRestore() {
        val prepared = preparedImport ?: return
        val state = mutableState.value
        if (!isActive || !state.canRestore || operationJob != null) return

        // RESTORING is published before the job launches, so the UI reflects it at once.
        mutableState.value = state.copy(
            phase = BackupImportPhase.RESTORING,
            confirmationDialog = null,
            effect = null,
            notice = null,
        )
        val job = coroutineScope.launch(start = CoroutineStart.LAZY) {
            val currentJob = checkNotNull(coroutineContext[Job])
            try {
                when (val result = operations.restore(prepared)) {
                    is BackupImportRestoreResult.Committed -> {
                        // A blank token counts as a failed restore. After a commit, preparedImport
                        // is cleared, so a later open or restore call returns early.
                        if (result.encodedRootResetToken.isBlank()) {
                            publishRestoreFailure()
                        } else {
                            preparedImport = null
                            mutableState.value = mutableState.value.copy(
                                phase = BackupImportPhase.ROOT_RESET_PENDING,
                                summary = null,
                                isReplacementAcknowledged = false,
                                confirmationDialog = null,
                                effect = BackupImportEffect.ResetApplicationRoot(
                                    id = nextId(),
                                    encodedRootResetToken = result.encodedRootResetToken,
                                ),
                                notice = null,
                            )
                        }
                    }
                    BackupImportRestoreResult.BlockedBySync -> publishRestoreBlockedBySync()
                    BackupImportRestoreResult.Failure,
                    BackupImportRestoreResult.Rejected,
                    -> publishRestoreFailure()
                }
            } catch (_: CancellationException) {
                // A cancelled restore reports failure only while the holder is still active.
                if (isActive) publishRestoreFailure()
            } catch (_: Exception) {
                publishRestoreFailure()
            } finally {
                if (operationJob === currentJob) operationJob = null
            }
        }
        operationJob = job
        job.start()
    }

    override fun consumeBackupImportNotice(noticeId: Long) {
        val current = mutableState.value
        if (current.notice?.id == noticeId) {
            mutableState.value = current.copy(notice = null)
        }
    }

    /**
     * Because close delegates to deactivation, it has the same early return while actions are
     * blocked.
     */
    fun close() {
        deactivateBackupImport()
    }

    private fun publishPrepared(prepared: PreparedBackupImport) {
        preparedImport = prepared
        // A fresh state is built, so the acknowledgement, issues and notice from before are
        // discarded.
        mutableState.value = BackupImportUiState(
            screen = BackupImportScreen.REVIEW,
            phase = BackupImportPhase.READY,
            summary = prepared.summary,
        )
    }

    private fun publishPreparationFailure(failure: BackupImportPreparationFailure) {
        preparedImport = null
        // The isUnsuitableFile flag of the presentation picks which of the two notices is shown.
        val presentation = failure.toIssueUiPresentation()
        mutableState.value = BackupImportUiState(
            issues = presentation.visibleIssues,
            additionalIssueCount = presentation.additionalIssueCount,
            notice = notice(
                if (presentation.isUnsuitableFile) {
                    BackupImportNoticeKind.FILE_NOT_SUITABLE
                } else {
                    BackupImportNoticeKind.CANNOT_OPEN_FILE
                },
            ),
        )
    }

    private fun openReplacementConfirmation() {
        // Any earlier countdown is cancelled so that two tickers never decrement the same dialog.
        countdownJob?.cancel()
        val dialogId = nextId()
        mutableState.value = mutableState.value.copy(
            confirmationDialog = BackupImportConfirmationDialog(dialogId, countdownSeconds),
            notice = null,
        )
        val job = coroutineScope.launch(start = CoroutineStart.LAZY) {
            repeat(countdownSeconds) {
                delay(countdownStepMillis)
                val current = mutableState.value
                // The ticker stops as soon as its dialog is closed or replaced by one with another
                // id.
                val dialog = current.confirmationDialog ?: return@launch
                if (dialog.id != dialogId) return@launch
                mutableState.value = current.copy(
                    confirmationDialog = dialog.copy(
                        secondsRemaining = (dialog.secondsRemaining - 1).coerceAtLeast(0),
                    ),
                )
            }
        }
        countdownJob = job
        job.start()
    }

    private fun publishRestoreFailure() {
        publishRestoreNotice(BackupImportNoticeKind.RESTORE_FAILED)
    }

    private fun publishRestoreBlockedBySync() {
        publishRestoreNotice(BackupImportNoticeKind.RESTORE_BLOCKED_BY_SYNC)
    }

    private fun publishRestoreNotice(kind: BackupImportNoticeKind) {
        val prepared = preparedImport
        // With no prepared import left, only the notice is shown on a default state.
        if (prepared == null) {
            mutableState.value = BackupImportUiState(notice = notice(kind))
            return
        }
        // With a prepared import, the review screen returns in READY and the acknowledgement is
        // kept, so the user can retry the restore.
        mutableState.value = mutableState.value.copy(
            screen = BackupImportScreen.REVIEW,
            phase = BackupImportPhase.READY,
            summary = prepared.summary,
            confirmationDialog = null,
            effect = null,
            notice = notice(kind),
        )
    }

    private fun notice(kind: BackupImportNoticeKind): BackupImportNotice =
        BackupImportNotice(id = nextId(), kind = kind)

    /**
     * The counter increments after each read: the first effect gets id 1 and the next notice gets
     * id 2.
     */
    private fun nextId(): Long = nextEventId++

    private companion object {
        const val DEFAULT_CONFIRMATION_COUNTDOWN_SECONDS = 5
        const val DEFAULT_COUNTDOWN_STEP_MILLIS = 1_000L
    }
}
