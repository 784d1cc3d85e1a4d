/*
 * Shows a single save-backup button driven by BackupExportPresenter, whose state decides whether
 * the button is busy, which document to create and which toast to show. A tap asks the presenter
 * to save, and the presenter answers with a create-document effect that opens the system picker.
 * The chosen URI goes back to the presenter, and notices return as toasts. Each effect and notice
 * is consumed by its id, so it fires once.
 */
package app.velvitix.feature.backup.ui

import android.content.ActivityNotFoundException
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.core.designsystem.LocalVelvitixToast
import app.velvitix.feature.backup.platform.backupCreateDocumentContract

/**
 * Saves a backup through the document picker from the locked and deletion-recovery screens. Only
 * the save path is offered here, so the presenter never emits a share effect for it.
 */
@Composable
fun LockedStateBackupExportButton(
    presenter: BackupExportPresenter,
    modifier: Modifier = Modifier,
) {
    val activity = LocalActivity.current
    // Activation is keyed on both the presenter and the activity, so a new activity instance runs
    // it again.
    DisposableEffect(presenter, activity) {
        presenter.activateBackupExport()
        onDispose {
            // As on the backup screen, a configuration change keeps a pending save alive.
            if (activity?.isChangingConfigurations != true) presenter.deactivateBackupExport()
        }
    }
    val state by presenter.backupExportState.collectAsStateWithLifecycle()
    val toastPresenter = LocalVelvitixToast.current
    val documentLauncher = rememberLauncherForActivityResult(backupCreateDocumentContract()) { uri ->
        presenter.onBackupDocumentResult(uri?.toString())
    }
    // The strings are read during composition because stringResource cannot be called inside the
    // LaunchedEffect blocks.
    val savedMessage = stringResource(R.string.backup_saved_message)
    val preparationFailedMessage = stringResource(R.string.backup_preparation_failed_message)
    val saveFailedMessage = stringResource(R.string.backup_save_failed_message)
    val partialDocumentMessage = stringResource(R.string.backup_partial_document_message)

    // Keyed on the effect id, so each effect runs once. It is consumed before the launch, so a
    // failed launch cannot replay it. A missing document app is reported to the presenter instead
    // of propagating.
    LaunchedEffect(state.effect?.id) {
        val effect = state.effect as? BackupExportEffect.CreateDocument ?: return@LaunchedEffect
        presenter.consumeBackupExportEffect(effect.id)
        try {
            documentLauncher.launch(effect.filename)
        } catch (_: ActivityNotFoundException) {
            presenter.onBackupDocumentLaunchFailed()
        }
    }
    LaunchedEffect(state.notice?.id) {
        val notice = state.notice ?: return@LaunchedEffect
        // The when is exhaustive over the notice kinds, so any new kind needs a message here.
        val message = when (notice.kind) {
            BackupExportNoticeKind.SAVED -> savedMessage
            BackupExportNoticeKind.PREPARATION_FAILED -> preparationFailedMessage
            BackupExportNoticeKind.SAVE_FAILED -> saveFailedMessage
            BackupExportNoticeKind.PARTIAL_DOCUMENT_MAY_REMAIN -> partialDocumentMessage
        }
        toastPresenter.show(message, backupExportNoticeStyle(notice.kind))
        presenter.consumeBackupExportNotice(notice.id)
    }
    // Disabled while busy, so a second save cannot start while one is in progress.
    OutlinedButton(
        onClick = presenter::requestBackupSave,
        enabled = !state.isBusy,
        modifier = modifier.fillMaxWidth().testTag(LOCKED_STATE_BACKUP_EXPORT_TAG),
    ) {
        Text(
            stringResource(
                if (state.isBusy) {
                    R.string.locked_state_backup_export_working
                } else {
                    R.string.locked_state_backup_export_action
                },
            ),
        )
    }
}

const val LOCKED_STATE_BACKUP_EXPORT_TAG = "locked-state-backup-export"
