/*
 * Runs the first-sync decision about whether server or device data wins, turning executor results
 * into `SyncDataSourceStep` values for the caller. `classify` runs one foreground sync and decides
 * the starting step. `choose`, `continueOperation`, `confirmDestructiveReplacement`,
 * `cancelOperation` and `restartReview` then drive the authority flow. Calls share the cached
 * `snapshot`, the `initialUploadArmed` flag and whichever backup `prepareBackup` last prepared.
 * `prepareBackup` needs a snapshot from an earlier `choose` or recovery, and `completeBackupSave`
 * must follow it to use the prepared backup.
 */
package app.velvitix.feature.sync.data

import app.velvitix.core.auth.session.AuthSessionManager
import app.velvitix.core.auth.session.AuthSessionState
import app.velvitix.core.backup.export.BackupExportFilename
import app.velvitix.core.backup.export.backupExportInstant
import app.velvitix.core.sync.binding.SyncInitialAuthorityCancellationDisposition
import app.velvitix.core.sync.binding.SyncInitialAuthorityFlow
import app.velvitix.core.sync.binding.SyncInitialAuthorityFlowExecutor
import app.velvitix.core.sync.binding.SyncInitialAuthorityPhase
import app.velvitix.core.sync.binding.SyncInitialAuthorityRunOutcome
import app.velvitix.core.sync.binding.SyncInitialBindingSnapshot
import app.velvitix.core.sync.binding.SyncServerGraphBackupPreparer
import app.velvitix.core.sync.execution.SyncActionRequired
import app.velvitix.core.sync.execution.SyncForegroundExecutor
import app.velvitix.core.sync.execution.SyncForegroundResult
import app.velvitix.core.sync.execution.SyncReadFullGraphStager
import app.velvitix.feature.backup.data.BackupDocumentSaveResult
import app.velvitix.feature.backup.data.BackupExportOperations
import app.velvitix.feature.backup.data.BackupPreparationResult
import app.velvitix.feature.backup.data.PreparedBackupExport
import java.time.Clock
import java.util.UUID

internal class AccountSyncDataSourceGateway(
    private val sessionManager: AuthSessionManager,
    private val foregroundExecutor: SyncForegroundExecutor,
    private val authorityExecutor: SyncInitialAuthorityFlowExecutor,
    private val stager: SyncReadFullGraphStager,
    private val backupPreparer: SyncServerGraphBackupPreparer,
    private val backupExportOperations: BackupExportOperations,
    private val writeDocument: suspend (String, String) -> Boolean,
    private val clock: Clock,
) : SyncDataSourceGateway {
    /**
     * Latest authority-flow snapshot. `stepFor`, `choose` and `continueOperation` set it;
     * `classify`, `cancelOperation` and `restartReview` clear it. Null means this gateway holds no
     * flow in progress.
     */
    private var snapshot: SyncInitialBindingSnapshot? = null
    /**
     * Set only when `classify` sees INITIAL_UPLOAD, so that the next `continueOperation` begins
     * the initial upload instead of re-classifying.
     */
    private var initialUploadArmed: Boolean = false
    /**
     * Held between `prepareBackup` and `completeBackupSave`, which reads and clears it.
     */
    private var preparedLocalExport: PreparedBackupExport? = null
    private var preparedServerBackup: PreparedServerBackup? = null

    /**
     * Clears the flow state first, so a snapshot or armed upload from an earlier round cannot
     * steer later calls.
     */
    override suspend fun classify(): SyncDataSourceStep {
        snapshot = null
        initialUploadArmed = false
        // With no authenticated session, nothing is run.
        val identity = sessionIds() ?: return SyncDataSourceStep.SessionUnavailable
        return when (val result = foregroundExecutor.runOnce(identity.first, identity.second)) {
            is SyncForegroundResult.Succeeded -> SyncDataSourceStep.Synchronized
            is SyncForegroundResult.ActionRequired -> when (result.action) {
                SyncActionRequired.GRAPH_CHOICE -> SyncDataSourceStep.AwaitingChoice
                SyncActionRequired.INITIAL_UPLOAD -> {
                    initialUploadArmed = true
                    SyncDataSourceStep.InitialUploadReady
                }
                SyncActionRequired.REPLACE_REQUIRED -> SyncDataSourceStep.ReplaceRequired
                // This case asks the durable authority operation for its state without recursing
                // back into `classify`.
                SyncActionRequired.FIRST_BINDING_ATTENTION -> classifyDurableOperation()
            }
            SyncForegroundResult.AlreadyRunning -> SyncDataSourceStep.AlreadyRunning
            // Both of these results report that no data-source decision is needed.
            SyncForegroundResult.ReplicaNotReady,
            SyncForegroundResult.StoreUnavailable -> SyncDataSourceStep.NotRequired
        }
    }

    override suspend fun choose(useServer: Boolean): SyncDataSourceStep {
        val identity = sessionIds() ?: return SyncDataSourceStep.SessionUnavailable
        // An existing snapshot is reused; otherwise a new choice begins and is cached before
        // `choose` runs on it.
        val base = snapshot ?: authorityExecutor.beginAuthorityChoice(
            identity.first,
            identity.second,
        ).also { snapshot = it }
        val next = authorityExecutor.choose(
            base,
            if (useServer) {
                SyncInitialAuthorityFlow.USE_SERVER
            } else {
                SyncInitialAuthorityFlow.USE_DEVICE
            },
        )
        // `stepFor` also stores `next` as the new snapshot.
        return stepFor(next)
    }

    override suspend fun prepareBackup(): SyncBackupPreparation {
        // A backup can only be prepared once a flow snapshot exists.
        val base = snapshot ?: return SyncBackupPreparation.LocalPreparationFailed
        // Any flow other than USE_DEVICE gets a local export of device data. USE_DEVICE instead
        // backs up the server graph, matching `requiredBackupIsServer` in `stepFor`.
        if (base.state.flow != SyncInitialAuthorityFlow.USE_DEVICE) {
            val prepared = backupExportOperations.prepare(backupExportInstant(clock))
            return when (prepared) {
                is BackupPreparationResult.Success -> {
                    preparedLocalExport = prepared.prepared
                    SyncBackupPreparation.Ready(prepared.prepared.filename)
                }
                BackupPreparationResult.Failure ->
                    SyncBackupPreparation.LocalPreparationFailed
            }
        }
        val identity = sessionIds() ?: return SyncBackupPreparation.LocalPreparationFailed
        // Stages the full server graph; its `finalCursor` is kept so `markBackupSaved` can be told
        // which server state was backed up.
        val staged = stager.stageFullGraph(identity.first, identity.second)
        val serverBackup = backupPreparer.prepare(
            staged,
            backupExportInstant(clock),
            null,
        )
        // The server envelope stays only in memory until `completeBackupSave` writes it.
        preparedServerBackup = PreparedServerBackup(
            envelopeJson = serverBackup.envelopeJson,
            baseCursor = staged.finalCursor,
        )
        // The filename comes from the current clock instant rather than from the staged backup.
        return SyncBackupPreparation.Ready(
            BackupExportFilename.create(backupExportInstant(clock)),
        )
    }

    override suspend fun completeBackupSave(targetUri: String?): SyncBackupCompletion {
        // Both prepared backups are taken and cleared up front, so each one is used at most once,
        // whether the save succeeds, fails or is cancelled.
        val local = preparedLocalExport
        val server = preparedServerBackup
        preparedLocalExport = null
        preparedServerBackup = null
        // A null target means no document was chosen. A local export is discarded through the
        // export operations, and a server envelope is simply dropped.
        if (targetUri == null) {
            local?.let { backupExportOperations.discard(it) }
            return SyncBackupCompletion.CancelledByMaster
        }
        // A prepared local export takes priority. The server envelope is written raw through
        // `writeDocument`, and with neither prepared the save counts as failed.
        val saved = when {
            local != null ->
                backupExportOperations.saveToDocument(local, targetUri) ==
                    BackupDocumentSaveResult.Success
            server != null -> writeDocument(targetUri, server.envelopeJson)
            else -> false
        }
        if (!saved) return SyncBackupCompletion.SaveFailed
        // The backup is written before this check, yet without a snapshot the step still reports
        // SaveFailed.
        val base = snapshot ?: return SyncBackupCompletion.SaveFailed
        // `baseCursor` is null when a local export was saved, and the staged cursor when a server
        // backup was saved.
        val next = authorityExecutor.markBackupSaved(base, server?.baseCursor)
        return SyncBackupCompletion.Saved(stepFor(next))
    }

    override suspend fun confirmDestructiveReplacement(): SyncDataSourceStep {
        // With no flow in progress, this falls back to a fresh classification.
        val base = snapshot ?: return classify()
        return stepFor(authorityExecutor.confirmDestructiveReplacement(base))
    }

    override suspend fun continueOperation(): SyncDataSourceStep {
        val current = snapshot
        if (current == null) {
            // With no snapshot and no armed upload, there is nothing to resume, so classification
            // decides the step.
            if (!initialUploadArmed) return classify()
            val identity = sessionIds() ?: return SyncDataSourceStep.SessionUnavailable
            // Disarmed before the upload begins, so a repeated call cannot start a second one.
            initialUploadArmed = false
            snapshot = authorityExecutor.beginInitialUpload(identity.first, identity.second)
        }
        // Unlike `classifyDurableOperation`, this uses `runRecovery` with its default argument.
        return when (val outcome = authorityExecutor.runRecovery()) {
            is SyncInitialAuthorityRunOutcome.AwaitingUserAction -> stepFor(outcome.snapshot)
            SyncInitialAuthorityRunOutcome.AlreadyRunning -> SyncDataSourceStep.AlreadyRunning
            is SyncInitialAuthorityRunOutcome.Blocked ->
                SyncDataSourceStep.Blocked(outcome.blocker)
            is SyncInitialAuthorityRunOutcome.Completed -> SyncDataSourceStep.Synchronized
            // Here NoOperation re-classifies, while `classifyDurableOperation` returns
            // NotRequired; returning to `classify` there could loop.
            SyncInitialAuthorityRunOutcome.NoOperation -> classify()
            SyncInitialAuthorityRunOutcome.RecoveryPending ->
                SyncDataSourceStep.RecoveryPending
        }
    }

    override suspend fun cancelOperation(): SyncDataSourceStep {
        val base = snapshot ?: return classify()
        // The flow is cancelled with the executor before the local snapshot is dropped.
        authorityExecutor.cancelFreely(base)
        snapshot = null
        return SyncDataSourceStep.Cancelled
    }

    override suspend fun restartReview(): SyncDataSourceStep {
        // Deletes the reviewed terminal snapshot, if any, then starts over with a new
        // classification.
        snapshot?.let { authorityExecutor.deleteReviewedTerminal(it) }
        snapshot = null
        return classify()
    }

    /**
     * Returns (accountId, deviceId) only for an Authenticated session state; any other state
     * yields null.
     */
    private suspend fun sessionIds(): Pair<UUID, UUID>? =
        (sessionManager.loadState() as? AuthSessionState.Authenticated)
            ?.session
            ?.let { it.accountId to it.deviceId }

    private suspend fun classifyDurableOperation(): SyncDataSourceStep =
        when (val outcome = authorityExecutor.runRecovery(false)) {
            is SyncInitialAuthorityRunOutcome.AwaitingUserAction -> stepFor(outcome.snapshot)
            SyncInitialAuthorityRunOutcome.AlreadyRunning -> SyncDataSourceStep.AlreadyRunning
            is SyncInitialAuthorityRunOutcome.Blocked ->
                SyncDataSourceStep.Blocked(outcome.blocker)
            is SyncInitialAuthorityRunOutcome.Completed -> SyncDataSourceStep.Synchronized
            SyncInitialAuthorityRunOutcome.NoOperation -> SyncDataSourceStep.NotRequired
            SyncInitialAuthorityRunOutcome.RecoveryPending ->
                SyncDataSourceStep.RecoveryPending
        }

    /**
     * Caches `current` as a side effect, so every step derived here becomes the base for the next
     * call.
     */
    private fun stepFor(current: SyncInitialBindingSnapshot): SyncDataSourceStep {
        snapshot = current
        return when (current.state.phase) {
            SyncInitialAuthorityPhase.BLOCKED ->
                SyncDataSourceStep.Blocked(current.state.blocker)
            SyncInitialAuthorityPhase.CANCELLED -> SyncDataSourceStep.Cancelled
            SyncInitialAuthorityPhase.COMPLETED -> SyncDataSourceStep.Synchronized
            else -> SyncDataSourceStep.Awaiting(
                phase = current.state.phase,
                flow = current.state.flow,
                requiredBackupIsServer = current.state.flow == SyncInitialAuthorityFlow.USE_DEVICE,
                freelyCancellable = current.state.cancellationDisposition ==
                    SyncInitialAuthorityCancellationDisposition.CANCEL_AND_DELETE_LIFECYCLE,
            )
        }
    }

    /**
     * Pairs the serialized server backup with the staged cursor it was built from.
     */
    private class PreparedServerBackup(
        val envelopeJson: String,
        val baseCursor: String,
    )
}
