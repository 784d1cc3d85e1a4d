/*
 * Runs a backup export for a UI. A save or share request prepares an export in a coroutine, then
 * publishes an effect that the UI must carry out and report back through the result callbacks. One
 * StateFlow carries what the UI sees. Private fields (the prepared export, the pending mode, and
 * the operation and cleanup jobs) link each request to its effect and its callback. Exports that
 * are never handed on are discarded through a cleanup queue, which waits for the running operation
 * and for earlier cleanups. Requests only take effect between activateBackupExport and
 * deactivateBackupExport or close.
 */
package app.velvitix.feature.backup.ui

import app.velvitix.core.backup.export.backupExportInstant
import app.velvitix.feature.backup.data.BackupDocumentSaveResult
import app.velvitix.feature.backup.data.BackupExportOperations
import app.velvitix.feature.backup.data.BackupPreparationResult
import app.velvitix.feature.backup.data.BackupSharePreparationResult
import app.velvitix.feature.backup.data.PreparedBackupExport
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BackupExportStateHolder(
    private val operations: BackupExportOperations,
    private val clock: Clock,
    private val coroutineScope: CoroutineScope,
) : BackupExportPresenter {
    /**
     * Every UI update goes through this flow. Effects and notices carry ids from nextId, so the
     * consume calls clear only the entry they were given.
     */
    private val mutableState = MutableStateFlow(BackupExportUiState())
    override val backupExportState: StateFlow<BackupExportUiState> = mutableState.asStateFlow()

    /**
     * Gates new requests and notices. Work that finishes while this is false resets the state
     * instead of publishing anything.
     */
    private var isActive = false
    /**
     * Each finally block checks these by identity, so only the latest job clears its field and
     * settles the idle state.
     */
    private var operationJob: Job? = null
    private var cleanupJob: Job? = null
    /**
     * Set together when an effect is published and cleared together by the callback that matches
     * it. That callback then owns the export.
     */
    private var preparedExport: PreparedBackupExport? = null
    private var pendingMode: PendingMode? = null
    /**
     * Post-incremented, so the first id handed out is 1.
     */
    private var nextEventId = 1L

    override fun activateBackupExport() {
        isActive = true
        // Work from an earlier session may still be running. Marking it busy blocks new requests
        // until settleIdleAfterWorkIfNeeded clears the flag.
        if (operationJob != null || cleanupJob != null) {
            mutableState.value = mutableState.value.copy(isBusy = true)
        }
    }

    override fun deactivateBackupExport() {
        isActive = false
        operationJob?.cancel()
        // The discard is queued, not awaited. enqueueCleanup joins the cancelled operation first,
        // so the discard runs after that operation's finally block.
        preparedExport?.let(::enqueueDiscard)
        preparedExport = null
        pendingMode = null
        mutableState.value = BackupExportUiState()
    }

    override fun requestBackupSave() {
        requestPreparation(PendingMode.SAVE)
    }

    override fun requestBackupShare() {
        requestPreparation(PendingMode.SHARE)
    }

    override fun consumeBackupExportEffect(effectId: Long) {
        val state = mutableState.value
        if (state.effect?.id == effectId) mutableState.value = state.copy(effect = null)
    }

    override fun onBackupDocumentResult(targetUri: String?) {
        val prepared = preparedExport
        // Late or mismatched results still remove a document the picker may already have created,
        // in the background.
        if (!isActive || pendingMode != PendingMode.SAVE || prepared == null) {
            targetUri?.let(::discardCreatedDocumentInBackground)
            return
        }
        preparedExport = null
        pendingMode = null
        // A null target means no document was chosen. The export is discarded and the UI returns
        // to idle.
        if (targetUri == null) {
            mutableState.value = BackupExportUiState()
            enqueueDiscard(prepared)
            return
        }

        mutableState.value = BackupExportUiState(isBusy = true)
        // The lazy start lets operationJob be assigned before the body runs. A job that finished
        // first would fail the identity check in finally and leave isBusy stuck at true.
        val operation = coroutineScope.launch(start = CoroutineStart.LAZY) {
            val job = checkNotNull(coroutineContext[Job])
            try {
                when (val result = operations.saveToDocument(prepared, targetUri)) {
                    BackupDocumentSaveResult.Success -> publishNotice(BackupExportNoticeKind.SAVED)
                    is BackupDocumentSaveResult.Failure -> publishNotice(
                        if (result.partialDocumentMayRemain) {
                            BackupExportNoticeKind.PARTIAL_DOCUMENT_MAY_REMAIN
                        } else {
                            BackupExportNoticeKind.SAVE_FAILED
                        },
                    )
                }
            } catch (_: CancellationException) {
                // Cancellation ends the save without a notice.
            } catch (_: Exception) {
                publishNotice(BackupExportNoticeKind.SAVE_FAILED)
            } finally {
                if (operationJob === job) {
                    operationJob = null
                    settleIdleAfterWorkIfNeeded()
                }
            }
        }
        operationJob = operation
        operation.start()
    }

    override fun onBackupDocumentLaunchFailed() {
        // Ignored unless a save effect is outstanding.
        if (pendingMode != PendingMode.SAVE) return
        val prepared = preparedExport
        preparedExport = null
        pendingMode = null
        publishNotice(BackupExportNoticeKind.SAVE_FAILED)
        if (prepared != null) enqueueDiscard(prepared)
    }

    override fun onBackupShareLaunchResult(result: BackupShareLaunchResult) {
        if (pendingMode != PendingMode.SHARE) return
        val prepared = preparedExport ?: return
        preparedExport = null
        pendingMode = null
        when (result) {
            BackupShareLaunchResult.LAUNCHED -> {
                // On a launched share, the export goes to releaseAfterShare synchronously instead
                // of the discard queue.
                releaseAfterShareSafely(prepared)
                mutableState.value = BackupExportUiState()
            }

            BackupShareLaunchResult.UNAVAILABLE -> {
                // An unavailable share target is reported with the same SAVE_FAILED notice as a
                // save failure.
                publishNotice(BackupExportNoticeKind.SAVE_FAILED)
                enqueueDiscard(prepared)
            }
        }
    }

    override fun consumeBackupExportNotice(noticeId: Long) {
        val state = mutableState.value
        if (state.notice?.id == noticeId) mutableState.value = state.copy(notice = null)
    }

    fun close() {
        deactivateBackupExport()
    }

    private fun requestPreparation(mode: PendingMode) {
        // isBusy stays true while an effect waits for its callback, so a second request is dropped
        // until that flow ends.
        if (
            !isActive ||
            mutableState.value.isBusy ||
            operationJob != null ||
            cleanupJob != null
        ) return
        mutableState.value = BackupExportUiState(isBusy = true)
        val operation = coroutineScope.launch(start = CoroutineStart.LAZY) {
            val job = checkNotNull(coroutineContext[Job])
            // Holds the export until ownership passes to preparedExport. The finally block
            // discards whatever is still held: after a failure, cancellation, deactivation or a
            // failed share preparation.
            var uncollectedExport: PreparedBackupExport? = null
            try {
                val createdAt = backupExportInstant(clock)
                when (val result = operations.prepare(createdAt)) {
                    BackupPreparationResult.Failure -> publishNotice(BackupExportNoticeKind.PREPARATION_FAILED)
                    is BackupPreparationResult.Success -> uncollectedExport = result.prepared
                }

                val prepared = uncollectedExport
                if (prepared != null) {
                    // Throws if the job was cancelled after prepare returned, so the export ends
                    // up in the discard in finally.
                    coroutineContext.ensureActive()
                    // This return still runs finally, so the unpublished export is discarded.
                    if (!isActive) return@launch
                    val effectId = nextId()
                    when (mode) {
                        PendingMode.SAVE -> {
                            preparedExport = prepared
                            pendingMode = mode
                            // isBusy stays true until the document result arrives, even after the
                            // UI consumes the effect, because pendingMode remains set.
                            mutableState.value = BackupExportUiState(
                                isBusy = true,
                                effect = BackupExportEffect.CreateDocument(
                                    id = effectId,
                                    filename = prepared.filename,
                                ),
                            )
                            uncollectedExport = null
                        }

                        PendingMode.SHARE -> when (val shareResult = operations.prepareShare(prepared)) {
                            is BackupSharePreparationResult.Success -> {
                                preparedExport = prepared
                                pendingMode = mode
                                mutableState.value = BackupExportUiState(
                                    isBusy = true,
                                    effect = BackupExportEffect.Share(
                                        id = effectId,
                                        contentUri = shareResult.contentUri,
                                        filename = shareResult.filename,
                                    ),
                                )
                                uncollectedExport = null
                            }

                            // isActive was already checked above, so the notice is set directly.
                            // The export stays uncollected and is discarded in finally.
                            BackupSharePreparationResult.Failure ->
                                mutableState.value = noticeState(BackupExportNoticeKind.PREPARATION_FAILED)
                        }
                    }
                }
            } catch (_: CancellationException) {
                // Cancellation ends the preparation without a notice.
            } catch (_: Exception) {
                publishNotice(BackupExportNoticeKind.PREPARATION_FAILED)
            } finally {
                // This discard runs inline in the operation rather than through the cleanup queue.
                uncollectedExport?.let { discardSafely(it) }
                if (operationJob === job) {
                    operationJob = null
                    settleIdleAfterWorkIfNeeded()
                }
            }
        }
        operationJob = operation
        operation.start()
    }

    private fun publishNotice(kind: BackupExportNoticeKind) {
        // Notices raised while inactive are dropped.
        if (isActive) mutableState.value = noticeState(kind)
    }

    private fun noticeState(kind: BackupExportNoticeKind): BackupExportUiState =
        BackupExportUiState(notice = BackupExportNotice(id = nextId(), kind = kind))

    private fun nextId(): Long =
        nextEventId++

    private fun discardCreatedDocumentInBackground(targetUri: String) {
        enqueueCleanup {
            try {
                operations.discardCreatedDocument(targetUri)
            } catch (_: Exception) {
            }
        }
    }

    private fun enqueueDiscard(prepared: PreparedBackupExport) {
        enqueueCleanup { discardSafely(prepared) }
    }

    /**
     * Each cleanup waits for the operation and the previous cleanup that existed when it was
     * queued, so cleanups run in order. For example, a discard queued during a save starts only
     * after that save finishes or is cancelled.
     */
    private fun enqueueCleanup(block: suspend () -> Unit) {
        val previousCleanup = cleanupJob
        val runningOperation = operationJob
        val job = coroutineScope.launch(start = CoroutineStart.LAZY) {
            val currentJob = checkNotNull(coroutineContext[Job])
            try {
                runningOperation?.join()
                previousCleanup?.join()
                block()
            } finally {
                // A newer cleanup may already have replaced this one. Only the tail of the chain
                // clears the field.
                if (cleanupJob === currentJob) {
                    cleanupJob = null
                    settleIdleAfterWorkIfNeeded()
                }
            }
        }
        cleanupJob = job
        // Keeps the UI busy while any cleanup is queued.
        if (isActive) mutableState.value = mutableState.value.copy(isBusy = true)
        job.start()
    }

    private suspend fun discardSafely(prepared: PreparedBackupExport) {
        try {
            operations.discard(prepared)
        } catch (_: Exception) {
        }
    }

    private fun releaseAfterShareSafely(prepared: PreparedBackupExport) {
        try {
            operations.releaseAfterShare(prepared)
        } catch (_: Exception) {
        }
    }

    /**
     * An inactive holder always returns to the default state. An active one clears isBusy only
     * when no job, pending mode or effect remains. For example, after a save effect is consumed
     * but before onBackupDocumentResult, pendingMode is still SAVE, so the UI stays busy.
     */
    private fun settleIdleAfterWorkIfNeeded() {
        if (!isActive) {
            mutableState.value = BackupExportUiState()
            return
        }
        if (
            operationJob == null &&
            cleanupJob == null &&
            pendingMode == null &&
            mutableState.value.effect == null
        ) {
            mutableState.value = mutableState.value.copy(isBusy = false)
        }
    }

    /**
     * Records which kind of effect is outstanding, so each result callback accepts only its own
     * mode.
     */
    private enum class PendingMode { SAVE, SHARE }
}
