/*
 * Holds the screen state for choosing a sync data source and drives a gateway through loading,
 * choosing, backup, replacement, cancel and restart steps. Most actions go through run, which
 * refuses to start while the state reports busy, marks a working kind, calls a suspend gateway
 * operation in the given scope, then stores the returned step or turns the failure into a message
 * and style. Backup takes two calls: saveBackup asks the gateway to prepare and publishes an
 * export effect, and the screen then hands the chosen document back through
 * onBackupDocumentResult. Destructive actions first open a dialog through a request method, and
 * the matching confirm method closes it and runs the operation. A Synchronized or Cancelled result
 * also triggers the topology callback.
 */
package app.velvitix.feature.sync.ui

import app.velvitix.core.auth.session.AuthSessionManagerException
import app.velvitix.core.sync.binding.SyncInitialBindingException
import app.velvitix.core.sync.binding.SyncServerGraphBackupException
import app.velvitix.core.sync.transport.SyncTransportException
import app.velvitix.core.sync.transport.SyncUploadTransportException
import app.velvitix.feature.sync.data.SyncBackupCompletion
import app.velvitix.feature.sync.data.SyncBackupPreparation
import app.velvitix.feature.sync.data.SyncDataSourceGateway
import app.velvitix.feature.sync.data.SyncDataSourceStep

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A null gateway turns the feature off: the state starts neither available nor loading, and
 * every action that needs the gateway returns without doing anything.
 */
internal class SyncDataSourceStateHolder(
    private val gateway: SyncDataSourceGateway?,
    private val onSyncTopologyChanged: () -> Unit,
    private val coroutineScope: CoroutineScope,
) : SyncDataSourcePresenter {
    /**
     * Only run clears isLoading, so with a gateway the screen stays loading until the first run
     * finishes or fails.
     */
    private val mutableState = MutableStateFlow(
        SyncDataSourceUiState(
            isAvailable = gateway != null,
            isLoading = gateway != null,
        ),
    )
    override val dataSourceState: StateFlow<SyncDataSourceUiState> = mutableState.asStateFlow()
    /**
     * Increases with each prepared backup, so every export effect carries a new id.
     */
    private var nextEffectId = 0L

    override fun load() {
        // Runs under LOADING, so a superseded failure here does not call load again.
        run(SyncDataSourceWorking.LOADING) { classify() }
    }

    override fun chooseUseServer() {
        run(SyncDataSourceWorking.CHOICE) { choose(useServer = true) }
    }

    override fun chooseUseDevice() {
        run(SyncDataSourceWorking.CHOICE) { choose(useServer = false) }
    }

    override fun saveBackup() {
        // The busy check happens on the caller before launch, because working is set only once the
        // coroutine starts.
        val capability = gateway ?: return
        if (mutableState.value.isBusy) return
        // Read before launch, so the failure text follows the step at the time of the request.
        val isServerBackup = currentBackupIsServer()
        val operation = if (isServerBackup) {
            SyncDataSourceWorking.SERVER_BACKUP
        } else {
            SyncDataSourceWorking.LOCAL_BACKUP
        }
        coroutineScope.launch {
            // Clears old feedback so a previous error does not stay on screen while the new backup
            // runs.
            mutableState.update {
                it.copy(working = operation, feedback = null)
            }
            try {
                when (val prepared = capability.prepareBackup()) {
                    is SyncBackupPreparation.Ready -> {
                        mutableState.update {
                            // Done inside the update so the id and the effect that carries it are
                            // written together.
                            nextEffectId += 1
                            it.copy(
                                exportEffect = SyncBackupExportEffect(
                                    id = nextEffectId,
                                    filename = prepared.filename,
                                ),
                                isAwaitingDocumentResult = true,
                                working = null,
                            )
                        }
                    }
                    // A local preparation failure comes back as a result rather than an exception,
                    // and it is shown as an error without a step change.
                    SyncBackupPreparation.LocalPreparationFailed -> mutableState.update {
                        it.copy(
                            working = null,
                            feedback = SyncDataSourceFeedback(
                                SyncDataSourceMessage.LOCAL_BACKUP_FAILED,
                                SyncDataSourceFeedbackStyle.ERROR,
                            ),
                        )
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of showing a
                // failure message.
                throw error
            } catch (error: Exception) {
                mutableState.update {
                    it.copy(
                        working = null,
                        feedback = SyncDataSourceFeedback(
                            failureMessage(error, isServerBackup),
                            SyncDataSourceFeedbackStyle.ERROR,
                        ),
                    )
                }
            }
        }
    }

    /**
     * There is no busy check here, because this call ends the wait that saveBackup started.
     */
    override fun onBackupDocumentResult(targetUri: String?) {
        val capability = gateway ?: return
        coroutineScope.launch {
            // Clears the effect and the waiting flag first, so the export request is not replayed
            // while completion runs.
            mutableState.update {
                it.copy(
                    working = SyncDataSourceWorking.BACKUP_PROOF,
                    exportEffect = null,
                    isAwaitingDocumentResult = false,
                )
            }
            try {
                // A null targetUri is passed through unchanged, and the gateway decides what it
                // means.
                when (val completed = capability.completeBackupSave(targetUri)) {
                    is SyncBackupCompletion.Saved -> mutableState.update {
                        it.copy(
                            working = null,
                            step = completed.step,
                            feedback = null,
                        )
                    }
                    // Both outcomes keep the current step and show a warning, not an error.
                    SyncBackupCompletion.CancelledByMaster,
                    SyncBackupCompletion.SaveFailed -> mutableState.update {
                        it.copy(
                            working = null,
                            feedback = SyncDataSourceFeedback(
                                SyncDataSourceMessage.BACKUP_NOT_SAVED,
                                SyncDataSourceFeedbackStyle.WARNING,
                            ),
                        )
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutableState.update {
                    it.copy(
                        working = null,
                        feedback = SyncDataSourceFeedback(
                            failureMessage(error, duringServerBackup = false),
                            SyncDataSourceFeedbackStyle.ERROR,
                        ),
                    )
                }
            }
        }
    }

    override fun requestReplaceLocal() {
        showDialog(SyncDataSourceDialog.REPLACE_LOCAL)
    }

    override fun requestReplaceServer() {
        showDialog(SyncDataSourceDialog.REPLACE_SERVER)
    }

    override fun requestCancel() {
        showDialog(SyncDataSourceDialog.CANCEL)
    }

    override fun requestRestart() {
        showDialog(SyncDataSourceDialog.RESTART)
    }

    /**
     * Unlike showDialog, dismissing works even while busy.
     */
    override fun dismissDialog() {
        mutableState.update { state -> state.copy(dialog = null) }
    }

    override fun confirmReplaceLocal() {
        // Inside the lambda, continueOperation resolves to the gateway's method, because the
        // receiver is the gateway and the lambda must return a step.
        confirm(SyncDataSourceWorking.REPLACE_LOCAL) { continueOperation() }
    }

    override fun confirmReplaceServer() {
        // Runs under the CHOICE label rather than a label of its own.
        confirm(SyncDataSourceWorking.CHOICE) { confirmDestructiveReplacement() }
    }

    override fun confirmCancel() {
        confirm(SyncDataSourceWorking.CANCEL) { cancelOperation() }
    }

    override fun confirmRestart() {
        // Uses LOADING, so a superseded restart does not set off a reload.
        confirm(SyncDataSourceWorking.LOADING) { restartReview() }
    }

    override fun continueOperation() {
        // Picks only the progress label from the current step. For example, Awaiting with
        // requiredBackupIsServer true gives REPLACE_SERVER, and Awaiting with false gives
        // CONTINUE.
        val working = when (val currentStep = mutableState.value.step) {
            SyncDataSourceStep.InitialUploadReady ->
                SyncDataSourceWorking.INITIAL_UPLOAD
            SyncDataSourceStep.RecoveryPending ->
                SyncDataSourceWorking.CONTINUE_RECOVERY
            is SyncDataSourceStep.Awaiting ->
                if (currentStep.requiredBackupIsServer) {
                    SyncDataSourceWorking.REPLACE_SERVER
                } else {
                    SyncDataSourceWorking.CONTINUE
                }
            else -> SyncDataSourceWorking.CONTINUE
        }
        // Calls the gateway's continueOperation through the receiver, not this method again.
        run(working) { continueOperation() }
    }

    private fun showDialog(dialog: SyncDataSourceDialog) {
        // Requests made while busy are dropped silently.
        if (!mutableState.value.isBusy) {
            mutableState.update { it.copy(dialog = dialog) }
        }
    }

    private fun confirm(
        working: SyncDataSourceWorking,
        operation: suspend SyncDataSourceGateway.() -> SyncDataSourceStep,
    ) {
        // The dialog closes even if run then returns early because there is no gateway or the
        // state is busy.
        mutableState.update { it.copy(dialog = null) }
        run(working, operation)
    }

    private fun run(
        working: SyncDataSourceWorking,
        operation: suspend SyncDataSourceGateway.() -> SyncDataSourceStep,
    ) {
        val capability = gateway ?: return
        if (mutableState.value.isBusy) return
        coroutineScope.launch {
            mutableState.update {
                it.copy(working = working, feedback = null)
            }
            try {
                // The operation runs with the gateway as its receiver, so the lambdas call gateway
                // methods directly.
                val nextStep = capability.operation()
                mutableState.update {
                    // A finished operation always clears loading and working and replaces the
                    // step.
                    it.copy(isLoading = false, step = nextStep, working = null)
                }
                if (
                    nextStep is SyncDataSourceStep.Synchronized ||
                    nextStep is SyncDataSourceStep.Cancelled
                ) {
                    // Called after the state update, so listeners see the new step already stored.
                    onSyncTopologyChanged()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A superseded operation is shown as a warning and the state is reloaded.
                val stale = error is SyncInitialBindingException &&
                    error.kind == SyncInitialBindingException.Kind.OPERATION_SUPERSEDED
                // On failure the previous step stays in place, and only the flags and feedback
                // change.
                mutableState.update {
                    it.copy(
                        isLoading = false,
                        working = null,
                        feedback = SyncDataSourceFeedback(
                            failureMessage(
                                error,
                                duringServerBackup = working == SyncDataSourceWorking.SERVER_BACKUP,
                            ),
                            if (stale) {
                                SyncDataSourceFeedbackStyle.WARNING
                            } else {
                                SyncDataSourceFeedbackStyle.ERROR
                            },
                        ),
                    )
                }
                // Reloads after a superseded failure unless the failing run was itself LOADING,
                // which keeps a superseded load from calling itself again and again.
                if (stale && working != SyncDataSourceWorking.LOADING) {
                    load()
                }
            }
        }
    }

    private fun currentBackupIsServer(): Boolean {
        val step = mutableState.value.step
        // Only an Awaiting step can require a server backup; every other step counts as local.
        return step is SyncDataSourceStep.Awaiting && step.requiredBackupIsServer
    }

    /**
     * The branches are checked in order, so the specific subclasses must come before their parent
     * types. For example, Transport during a server backup gives SERVER_BACKUP_OFFLINE, while any
     * other SyncTransportException falls to SERVICE_UNAVAILABLE.
     */
    private fun failureMessage(
        error: Exception,
        duringServerBackup: Boolean,
    ): SyncDataSourceMessage =
        when (error) {
            is SyncTransportException.Transport ->
                if (duringServerBackup) {
                    SyncDataSourceMessage.SERVER_BACKUP_OFFLINE
                } else {
                    SyncDataSourceMessage.OFFLINE
                }
            is SyncTransportException.Unauthorized ->
                SyncDataSourceMessage.SESSION_UNAVAILABLE
            is SyncTransportException.ContractUnsupported ->
                if (SyncContractMessages.isClientOutdated(error)) {
                    SyncDataSourceMessage.CLIENT_OUTDATED
                } else {
                    SyncDataSourceMessage.SERVER_OUTDATED
                }
            is SyncTransportException ->
                SyncDataSourceMessage.SERVICE_UNAVAILABLE
            is SyncUploadTransportException.SnapshotInvalid ->
                if (duringServerBackup) {
                    // An invalid snapshot counts as a backup fault only during a server backup;
                    // otherwise it reads as the upload service being unavailable.
                    SyncDataSourceMessage.SERVER_BACKUP_INVALID
                } else {
                    SyncDataSourceMessage.UPLOAD_SERVICE_UNAVAILABLE
                }
            is SyncUploadTransportException.BodyTimeout,
            is SyncUploadTransportException.PageInFlight ->
                SyncDataSourceMessage.UPLOAD_OFFLINE
            is SyncUploadTransportException ->
                SyncDataSourceMessage.UPLOAD_SERVICE_UNAVAILABLE
            is SyncInitialBindingException ->
                when (error.kind) {
                    // Only supersession gets its own text, and the other binding kinds fall back
                    // to GENERIC.
                    SyncInitialBindingException.Kind.OPERATION_SUPERSEDED ->
                        SyncDataSourceMessage.STATE_SUPERSEDED
                    else ->
                        SyncDataSourceMessage.GENERIC
                }
            is SyncServerGraphBackupException ->
                SyncDataSourceMessage.SERVER_BACKUP_FAILED
            is AuthSessionManagerException ->
                SyncDataSourceMessage.SESSION_UNAVAILABLE
            else ->
                SyncDataSourceMessage.GENERIC
        }
}
