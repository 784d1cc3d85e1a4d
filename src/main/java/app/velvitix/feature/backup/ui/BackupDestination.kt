/*
 * Connects a backup presenter to Android and renders BackupScreen. While the screen is shown, it
 * keeps backup export and import active. It turns one-shot effects from the presenter's state into
 * document-picker, share and root-reset launches, and shows notices as toasts. Each effect and
 * notice carries an id: a LaunchedEffect keyed on that id runs once for each new value and hands
 * the id back to the presenter to consume it. Launch exceptions that isLaunchFailure accepts are
 * reported to the presenter as failures, and all other exceptions are rethrown.
 */
package app.velvitix.feature.backup.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.designsystem.LocalVelvitixToast
import app.velvitix.core.designsystem.VelvitixToastStyle
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.backup.platform.BackupShareLauncher
import app.velvitix.feature.backup.platform.BackupSharedFile
import app.velvitix.feature.backup.platform.backupCreateDocumentContract
import app.velvitix.feature.backup.platform.backupOpenDocumentContract
import java.time.format.FormatStyle
import app.velvitix.feature.backup.platform.BackupShareLaunchResult as PlatformBackupShareLaunchResult

/**
 * Reads the presenter's export and import state flows, reacts to their effect and notice ids, and
 * builds BackupScreenState from the export busy flag, the import state and a localized backup
 * date. User actions go straight to presenter methods.
 */
@Composable
fun BackupDestination(
    presenter: BackupPresenter,
    shareLauncher: BackupShareLauncher,
    zoneIdProvider: ZoneIdProvider,
    onBack: () -> Unit,
    onRootReset: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // May be null when no Activity is found behind the context; the dispose check below then
    // treats that case as a real exit.
    val activity = LocalContext.current.findActivity()
    // Keyed on presenter and activity, so a change to either disposes the old effect and activates
    // again.
    DisposableEffect(presenter, activity) {
        presenter.activateBackupExport()
        presenter.activateBackupImport()
        onDispose {
            // Skips deactivation while the Activity is only being recreated for a configuration
            // change, such as rotation. Deactivation still runs when the Activity is null, because
            // null is not equal to true.
            if (activity?.isChangingConfigurations != true) {
                presenter.deactivateBackupExport()
                presenter.deactivateBackupImport()
            }
        }
    }
    val exportState by presenter.backupExportState.collectAsStateWithLifecycle()
    val importState by presenter.backupImportState.collectAsStateWithLifecycle()
    val toastPresenter = LocalVelvitixToast.current
    // A null Uri from the picker is passed to the presenter as a null string.
    val exportDocumentLauncher = rememberLauncherForActivityResult(backupCreateDocumentContract()) { uri ->
        presenter.onBackupDocumentResult(uri?.toString())
    }
    val importDocumentLauncher = rememberLauncherForActivityResult(backupOpenDocumentContract()) { uri ->
        presenter.onBackupImportDocumentResult(uri?.toString())
    }
    // Resolved during composition because stringResource can only be called from a composable, not
    // from the LaunchedEffect coroutines below.
    val savedMessage = stringResource(R.string.backup_saved_message)
    val preparationFailedMessage = stringResource(R.string.backup_preparation_failed_message)
    val saveFailedMessage = stringResource(R.string.backup_save_failed_message)
    val partialDocumentMessage = stringResource(R.string.backup_partial_document_message)
    val importOpenFailedMessage = stringResource(R.string.backup_import_open_failed_message)
    val unsuitableMessage = stringResource(R.string.backup_import_unsuitable_message)
    val readyToRestoreMessage = stringResource(R.string.backup_import_ready_message)
    val restoreFailedMessage = stringResource(R.string.backup_restore_failed_message)
    val restoreBlockedBySyncMessage = stringResource(R.string.backup_restore_blocked_by_sync_message)

    // Restarts only when the effect id changes. A recomposition that keeps the same id does not
    // launch the effect again.
    LaunchedEffect(exportState.effect?.id) {
        val effect = exportState.effect ?: return@LaunchedEffect
        when (effect) {
            is BackupExportEffect.CreateDocument -> {
                // Consumed before launching, so a launch that throws or a restarted composition
                // cannot replay the same effect.
                presenter.consumeBackupExportEffect(effect.id)
                try {
                    exportDocumentLauncher.launch(effect.filename)
                } catch (e: RuntimeException) {
                    // Exceptions outside the launch-failure set are rethrown rather than reported
                    // as a failed launch.
                    if (!e.isLaunchFailure()) throw e
                    presenter.onBackupDocumentLaunchFailed()
                }
            }
            is BackupExportEffect.Share -> {
                presenter.consumeBackupExportEffect(effect.id)
                val launchResult = try {
                    shareLauncher.launch(BackupSharedFile(Uri.parse(effect.contentUri)))
                } catch (e: RuntimeException) {
                    if (!e.isLaunchFailure()) throw e
                    PlatformBackupShareLaunchResult.UNAVAILABLE
                }
                // Maps the platform result onto the presenter's own enum. An invalid content URI
                // and an unavailable share target both reach the presenter as UNAVAILABLE.
                val result = when (launchResult) {
                    PlatformBackupShareLaunchResult.LAUNCHED -> BackupShareLaunchResult.LAUNCHED
                    PlatformBackupShareLaunchResult.INVALID_CONTENT_URI,
                    PlatformBackupShareLaunchResult.UNAVAILABLE,
                    -> BackupShareLaunchResult.UNAVAILABLE
                }
                presenter.onBackupShareLaunchResult(result)
            }
        }
    }
    LaunchedEffect(importState.effect?.id) {
        val effect = importState.effect ?: return@LaunchedEffect
        when (effect) {
            is BackupImportEffect.OpenDocument -> {
                presenter.consumeBackupImportEffect(effect.id)
                try {
                    // The document picker is limited to the single MIME type carried by the
                    // effect.
                    importDocumentLauncher.launch(arrayOf(effect.mimeType))
                } catch (e: RuntimeException) {
                    if (!e.isLaunchFailure()) throw e
                    presenter.onBackupImportDocumentLaunchFailed()
                }
            }
            is BackupImportEffect.ResetApplicationRoot -> {
                // Unlike the other effects, the callback receives the token before the effect is
                // consumed.
                onRootReset(effect.encodedRootResetToken)
                presenter.consumeBackupImportEffect(effect.id)
            }
        }
    }
    // Shows the toast first, then consumes the notice by id so the same message is not shown again
    // on the next composition.
    LaunchedEffect(exportState.notice?.id) {
        val notice = exportState.notice ?: return@LaunchedEffect
        // An exhaustive when over the enum, so adding a notice kind fails to compile until it has
        // a message here.
        val message = when (notice.kind) {
            BackupExportNoticeKind.SAVED -> savedMessage
            BackupExportNoticeKind.PREPARATION_FAILED -> preparationFailedMessage
            BackupExportNoticeKind.SAVE_FAILED -> saveFailedMessage
            BackupExportNoticeKind.PARTIAL_DOCUMENT_MAY_REMAIN -> partialDocumentMessage
        }
        toastPresenter.show(message, backupExportNoticeStyle(notice.kind))
        presenter.consumeBackupExportNotice(notice.id)
    }
    LaunchedEffect(importState.notice?.id) {
        val notice = importState.notice ?: return@LaunchedEffect
        val message = when (notice.kind) {
            BackupImportNoticeKind.CANNOT_OPEN_FILE -> importOpenFailedMessage
            BackupImportNoticeKind.FILE_NOT_SUITABLE -> unsuitableMessage
            BackupImportNoticeKind.READY_TO_RESTORE -> readyToRestoreMessage
            BackupImportNoticeKind.RESTORE_FAILED -> restoreFailedMessage
            BackupImportNoticeKind.RESTORE_BLOCKED_BY_SYNC -> restoreBlockedBySyncMessage
        }
        toastPresenter.show(message, backupImportNoticeStyle(notice.kind))
        presenter.consumeBackupImportNotice(notice.id)
    }
    val onBackPressed = {
        if (importState.screen == BackupImportScreen.REVIEW) {
            presenter.leaveRestoreReview()
        } else {
            onBack()
        }
    }
    // The handler stays enabled, so while blocksBackAndActions is true the system back press is
    // consumed and ignored: it neither leaves review nor calls onBack.
    BackHandler {
        if (!importState.blocksBackAndActions) onBackPressed()
    }

    // Uses the first locale in the configuration's preference list.
    val locale = LocalConfiguration.current.locales[0]
    val zoneId = zoneIdProvider.currentZoneId()
    val is24HourFormat = DateFormat.is24HourFormat(LocalContext.current)
    // Stays null when the summary or its createdAt is null. The remember keys redo the formatting
    // when the creation time, locale, time zone or 12/24-hour setting changes.
    val createdAtText = importState.summary?.createdAt?.let { createdAt ->
        remember(createdAt, locale, zoneId, is24HourFormat) {
            systemTimeOfDayFormat(locale, is24HourFormat)
                .localizedDateTimeFormatter(FormatStyle.MEDIUM, zoneId)
                .format(createdAt)
        }
    }
    // The same back logic handles both the on-screen back action and the system back press, but
    // only the system path checks blocksBackAndActions here.
    BackupScreen(
        state = BackupScreenState(
            isBusy = exportState.isBusy,
            importState = importState,
            formattedBackupDate = createdAtText,
        ),
        onBack = onBackPressed,
        onSaveCopy = presenter::requestBackupSave,
        onShareCopy = presenter::requestBackupShare,
        onChooseBackupFile = presenter::requestBackupDocument,
        onOpenPreparedRestore = presenter::openPreparedRestore,
        onToggleReplacementAcknowledgement = presenter::toggleReplacementAcknowledgement,
        onDismissReplacementConfirmation = presenter::dismissReplacementConfirmation,
        onConfirmReplacementAcknowledgement = presenter::confirmReplacementAcknowledgement,
        onRestoreBackup = presenter::requestBackupRestore,
        modifier = modifier.fillMaxSize(),
    )
}

// Exceptions that mean a document or share activity could not be launched.
private fun RuntimeException.isLaunchFailure(): Boolean =
    this is ActivityNotFoundException ||
        this is SecurityException ||
        this is IllegalArgumentException ||
        this is IllegalStateException

/**
 * Unwraps nested ContextWrapper base contexts until it reaches an Activity. It returns null when
 * the chain ends at a context that is neither.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Only a successful save uses the success style. Every other export notice, including a possibly
 * leftover partial document, uses the failure style.
 */
fun backupExportNoticeStyle(kind: BackupExportNoticeKind): VelvitixToastStyle = when (kind) {
    BackupExportNoticeKind.SAVED -> VelvitixToastStyle.SUCCESS
    BackupExportNoticeKind.PREPARATION_FAILED,
    BackupExportNoticeKind.SAVE_FAILED,
    BackupExportNoticeKind.PARTIAL_DOCUMENT_MAY_REMAIN,
    -> VelvitixToastStyle.FAILURE
}

/**
 * A restore blocked by sync is shown as a warning rather than a failure. Only READY_TO_RESTORE
 * uses the success style.
 */
fun backupImportNoticeStyle(kind: BackupImportNoticeKind): VelvitixToastStyle = when (kind) {
    BackupImportNoticeKind.READY_TO_RESTORE -> VelvitixToastStyle.SUCCESS
    BackupImportNoticeKind.RESTORE_BLOCKED_BY_SYNC -> VelvitixToastStyle.WARNING
    BackupImportNoticeKind.CANNOT_OPEN_FILE,
    BackupImportNoticeKind.FILE_NOT_SUITABLE,
    BackupImportNoticeKind.RESTORE_FAILED,
    -> VelvitixToastStyle.FAILURE
}
