package app.velvitix.feature.backup.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.core.designsystem.LocalVelvitixToast
import app.velvitix.core.designsystem.VelvitixToastStyle
import app.velvitix.feature.backup.platform.backupCreateDocumentContract

/**
 * Saves a backup file while the app is locked (signed out, unavailable session, account deletion
 * recovery): export only, to a document the user picks. Notices show as toasts.
 */
@Composable
internal fun LockedStateBackupExportButton(
    presenter: BackupExportPresenter,
    modifier: Modifier = Modifier,
) {
    val activity = LocalContext.current.findLockedExportActivity()
    // Export work survives a configuration change, as on the backup screen.
    DisposableEffect(presenter, activity) {
        presenter.activateBackupExport()
        onDispose {
            if (activity?.isChangingConfigurations != true) presenter.deactivateBackupExport()
        }
    }
    val state by presenter.backupExportState.collectAsStateWithLifecycle()
    val toastPresenter = LocalVelvitixToast.current
    val documentLauncher = rememberLauncherForActivityResult(backupCreateDocumentContract()) { uri ->
        presenter.onBackupDocumentResult(uri?.toString())
    }
    val savedMessage = stringResource(R.string.backup_saved_message)
    val preparationFailedMessage = stringResource(R.string.backup_preparation_failed_message)
    val saveFailedMessage = stringResource(R.string.backup_save_failed_message)
    val partialDocumentMessage = stringResource(R.string.backup_partial_document_message)

    LaunchedEffect(state.effect?.id) {
        val effect = state.effect ?: return@LaunchedEffect
        presenter.consumeBackupExportEffect(effect.id)
        // Only saving is offered here, so a share effect never arises.
        if (effect is BackupExportEffect.CreateDocument) {
            try {
                documentLauncher.launch(effect.filename)
            } catch (_: ActivityNotFoundException) {
                presenter.onBackupDocumentLaunchFailed()
            }
        }
    }
    LaunchedEffect(state.notice?.id) {
        val notice = state.notice ?: return@LaunchedEffect
        val message = when (notice.kind) {
            BackupExportNoticeKind.SAVED -> savedMessage
            BackupExportNoticeKind.PREPARATION_FAILED -> preparationFailedMessage
            BackupExportNoticeKind.SAVE_FAILED -> saveFailedMessage
            BackupExportNoticeKind.PARTIAL_DOCUMENT_MAY_REMAIN -> partialDocumentMessage
        }
        val style = if (notice.kind == BackupExportNoticeKind.SAVED) VelvitixToastStyle.SUCCESS else VelvitixToastStyle.FAILURE
        toastPresenter.show(message, style)
        presenter.consumeBackupExportNotice(notice.id)
    }

    OutlinedButton(
        onClick = presenter::requestBackupSave,
        enabled = !state.isBusy,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("locked-state-backup-export"),
    ) {
        Text(
            text = stringResource(
                if (state.isBusy) R.string.locked_state_backup_export_working else R.string.locked_state_backup_export_action,
            ),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

private tailrec fun Context.findLockedExportActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findLockedExportActivity()
    else -> null
}
