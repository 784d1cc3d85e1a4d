/*
 * Renders the sync data-source flow as a Compose screen driven entirely by a presenter's state
 * flow. The destination collects that state, asks the presenter to load, and routes the current
 * step to content built for that step. Every button calls back into the presenter, whose next
 * state drives the following render, including dialogs, progress rows and feedback lines. A
 * pending export effect launches the system create-document picker, and the chosen URI as a
 * string, or null, goes back to the presenter. The enum-to-string mappers at the end are `when`
 * expressions, so adding an enum value stops compilation until it gets a string.
 */
package app.velvitix.feature.sync.ui

import android.content.ActivityNotFoundException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixFormActionRow
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormRowDivider
import app.velvitix.core.designsystem.VelvitixFormSectionLabel
import app.velvitix.core.designsystem.VelvitixPrimaryButton
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.sync.binding.SyncInitialAuthorityBlocker
import app.velvitix.core.sync.binding.SyncInitialAuthorityFlow
import app.velvitix.core.sync.binding.SyncInitialAuthorityPhase
import app.velvitix.feature.backup.platform.backupCreateDocumentContract
import app.velvitix.feature.sync.data.SyncDataSourceStep

/**
 * The screen where the master decides which data sync keeps when both the device and the server
 * have some, or sends the device's data to an empty account. The backup of the side that is
 * overwritten is written through the system document picker.
 */
@Composable
fun SyncDataSourceDestination(
    presenter: SyncDataSourcePresenter,
    onBack: () -> Unit,
) {
    // Collection follows the lifecycle, so state updates are not collected while the screen is
    // below STARTED. Because `state` is a delegate, every read below recomposes when the presenter
    // emits.
    val state by presenter.dataSourceState.collectAsStateWithLifecycle()
    // Keyed on the presenter, so load runs once when this destination enters composition and again
    // only if a different presenter instance is passed.
    LaunchedEffect(presenter) { presenter.load() }
    // The launcher is remembered across recompositions. The picker result is a nullable Uri: a
    // picked document arrives as its string form, and backing out of the picker arrives as null.
    val createDocument = rememberLauncherForActivityResult(backupCreateDocumentContract()) { uri ->
        presenter.onBackupDocumentResult(uri?.toString())
    }
    // Keyed on the effect id, so each prepared backup opens the picker exactly once.
    LaunchedEffect(state.exportEffect?.id) {
        // When the effect is cleared its id becomes null, which restarts this effect; it then
        // returns here without launching anything.
        val effect = state.exportEffect ?: return@LaunchedEffect
        // Launching can throw when no activity handles the create-document intent, or when the
        // launcher is not usable. Both failures are reported as a null result, the same input the
        // presenter gets when the user dismisses the picker.
        try {
            createDocument.launch(effect.filename)
        } catch (_: ActivityNotFoundException) {
            presenter.onBackupDocumentResult(null)
        } catch (_: IllegalStateException) {
            presenter.onBackupDocumentResult(null)
        }
    }
    // The safe-drawing inset padding keeps the top bar and list clear of system bars and display
    // cutouts.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // The back arrow and the close buttons of terminal steps share the same onBack callback.
        SyncTopBar(title = stringResource(R.string.sync_source_title), onBack = onBack)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = SyncContentPadding,
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.large),
        ) {
            // An unavailable configuration shows only this error card. The labelled return leaves
            // the list builder early, so no step, progress or feedback items are added.
            if (!state.isAvailable) {
                item { SyncMessageCard(stringResource(R.string.sync_source_error_unavailable_configuration)) }
                return@LazyColumn
            }
            val step = state.step
            // A null step means loading has not yet produced a step, so a spinner row stands in
            // for all step content.
            if (step == null) {
                item { SyncProgressRow(stringResource(R.string.sync_source_loading)) }
            } else {
                item { SyncDataSourceStepContent(step, state, presenter, onBack) }
            }
            // Progress and feedback are appended after the step content, so they appear below its
            // buttons; both can be shown at once.
            state.working?.let { working ->
                item { SyncProgressRow(stringResource(workingText(working))) }
            }
            state.feedback?.let { feedback ->
                item { SyncFeedbackText(stringResource(feedbackText(feedback.message)), feedback.style) }
            }
        }
    }
    // The dialog is composed outside the Column, so it overlays the screen; a null dialog shows
    // nothing.
    state.dialog?.let { dialog -> SyncDataSourceDialogContent(dialog, presenter) }
}

/**
 * Chooses the body for the current step. Every presenter action here is disabled while the state
 * is busy. The close button of terminal steps is not tied to the busy flag, so it stays available.
 */
@Composable
private fun SyncDataSourceStepContent(
    step: SyncDataSourceStep,
    state: SyncDataSourceUiState,
    presenter: SyncDataSourcePresenter,
    onBack: () -> Unit,
) {
    val enabled = !state.isBusy
    Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.large)) {
        when (step) {
            // AwaitingChoice shows the same choice UI that an Awaiting step shows in its
            // authority-choice phase.
            SyncDataSourceStep.AwaitingChoice -> ChoiceContent(enabled, presenter)
            is SyncDataSourceStep.Awaiting -> AwaitingContent(step, enabled, presenter)
            // For this step, continueOperation is the same presenter call that the recovery and
            // ready-for-mutation buttons use.
            SyncDataSourceStep.InitialUploadReady -> {
                SyncMessageCard(stringResource(R.string.sync_source_initial_upload_body))
                VelvitixPrimaryButton(
                    title = stringResource(R.string.sync_source_continue_initial_upload_action),
                    onClick = presenter::continueOperation,
                    enabled = enabled,
                )
            }
            // RecoveryPending uses the generic recovery text; Awaiting steps pass more specific
            // recovery messages.
            SyncDataSourceStep.RecoveryPending -> RecoveryContent(
                stringResource(R.string.sync_flow_recovery_default),
                enabled,
                presenter,
            )
            is SyncDataSourceStep.Blocked -> {
                // The blocker may be null, and blockerText maps null to a default message. The
                // only action offered is requestRestart.
                SyncMessageCard(stringResource(blockerText(step.blocker)))
                VelvitixPrimaryButton(
                    title = stringResource(R.string.sync_source_restart_action),
                    onClick = presenter::requestRestart,
                    enabled = enabled,
                )
            }
            // No button is shown, so the top-bar back arrow is the only way out of this step.
            SyncDataSourceStep.SessionUnavailable -> SyncMessageCard(
                message = stringResource(R.string.sync_source_session_unavailable_message),
                title = stringResource(R.string.sync_source_session_unavailable_title),
            )
            // Refresh reuses load, the same call made when the screen first appears.
            SyncDataSourceStep.AlreadyRunning -> {
                SyncMessageCard(stringResource(R.string.sync_source_already_running_message))
                VelvitixPrimaryButton(
                    title = stringResource(R.string.sync_source_refresh_action),
                    onClick = presenter::load,
                    enabled = enabled,
                )
            }
            // Only a message is shown, with no action button.
            SyncDataSourceStep.ReplaceRequired -> SyncMessageCard(
                stringResource(R.string.sync_source_replace_required_message),
            )
            // Three terminal steps share one card and a close button. The inner when picks the
            // text: Cancelled and Synchronized get their own messages, and NotRequired falls to
            // the else branch.
            SyncDataSourceStep.NotRequired,
            SyncDataSourceStep.Cancelled,
            SyncDataSourceStep.Synchronized,
            -> {
                SyncMessageCard(
                    stringResource(
                        when (step) {
                            SyncDataSourceStep.Cancelled -> R.string.sync_source_cancelled_message
                            SyncDataSourceStep.Synchronized -> R.string.sync_source_done_message
                            else -> R.string.sync_source_not_required_message
                        },
                    ),
                )
                VelvitixPrimaryButton(
                    title = stringResource(R.string.sync_source_close_action),
                    onClick = onBack,
                )
            }
        }
    }
}

/**
 * Shows an explanation card followed by a card with two choices. They call chooseUseServer and
 * chooseUseDevice, and both are disabled while busy.
 */
@Composable
private fun ChoiceContent(enabled: Boolean, presenter: SyncDataSourcePresenter) {
    Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)) {
        VelvitixFormSectionLabel(stringResource(R.string.sync_source_what_happens_header))
        VelvitixFormCard {
            Column(
                modifier = Modifier.padding(VelvitixSpacing.large),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            ) {
                BodyText(stringResource(R.string.sync_source_what_happens_body))
                BodyText(
                    text = stringResource(R.string.sync_source_what_happens_backup_note),
                    secondary = true,
                )
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)) {
        VelvitixFormSectionLabel(stringResource(R.string.sync_source_choice_header))
        VelvitixFormCard {
            ChoiceRow(
                title = stringResource(R.string.sync_source_use_server_title),
                subtitle = stringResource(R.string.sync_source_use_server_subtitle),
                enabled = enabled,
                onClick = presenter::chooseUseServer,
            )
            VelvitixFormRowDivider()
            ChoiceRow(
                title = stringResource(R.string.sync_source_use_device_title),
                subtitle = stringResource(R.string.sync_source_use_device_subtitle),
                enabled = enabled,
                onClick = presenter::chooseUseDevice,
            )
        }
    }
}

/**
 * The subtitle is a separate Text below the action row and has no click handler, so only the label
 * row responds to taps.
 */
@Composable
private fun ChoiceRow(title: String, subtitle: String, enabled: Boolean, onClick: () -> Unit) {
    Column(modifier = Modifier.padding(vertical = VelvitixSpacing.xSmall)) {
        VelvitixFormActionRow(label = title, onClick = onClick, enabled = enabled)
        Text(
            text = subtitle,
            modifier = Modifier.padding(
                start = VelvitixSpacing.large,
                end = VelvitixSpacing.large,
                bottom = VelvitixSpacing.small,
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Builds an Awaiting step in three layers: a numbered step list picked by flow, one action picked
 * by phase, and an optional cancel row.
 */
@Composable
private fun AwaitingContent(
    step: SyncDataSourceStep.Awaiting,
    enabled: Boolean,
    presenter: SyncDataSourcePresenter,
) {
    // In the choice phase no flow applies yet, so the early return skips the step list, the phase
    // action and the cancel row.
    if (step.phase == SyncInitialAuthorityPhase.AWAITING_AUTHORITY_CHOICE) {
        ChoiceContent(enabled, presenter)
        return
    }
    val useDevice = step.flow == SyncInitialAuthorityFlow.USE_DEVICE
    val useServer = step.flow == SyncInitialAuthorityFlow.USE_SERVER
    // A flow that is neither USE_DEVICE nor USE_SERVER gets no step list, only the phase content.
    // USE_DEVICE lists three numbered steps and USE_SERVER lists two.
    if (useDevice || useServer) {
        StepList(
            if (useDevice) {
                listOf(
                    R.string.sync_source_use_device_step1_header to R.string.sync_source_use_device_step1_body,
                    R.string.sync_source_use_device_step2_header to R.string.sync_source_use_device_step2_body,
                    R.string.sync_source_use_device_step3_header to R.string.sync_source_use_device_step3_body,
                )
            } else {
                listOf(
                    R.string.sync_source_use_server_step1_header to R.string.sync_source_use_server_step1_body,
                    R.string.sync_source_use_server_step2_header to R.string.sync_source_use_server_step2_body,
                )
            },
        )
    }
    // Phases not handled below fall to the else branch, which shows the generic awaiting card.
    when (step.phase) {
        // requiredBackupIsServer picks which backup the label names: true shows the server-backup
        // label, false the local one. Both call saveBackup.
        SyncInitialAuthorityPhase.AWAITING_OPPOSITE_GRAPH_BACKUP -> VelvitixPrimaryButton(
            title = stringResource(
                if (step.requiredBackupIsServer) {
                    R.string.sync_source_save_server_backup
                } else {
                    R.string.sync_source_save_local_backup
                },
            ),
            onClick = presenter::saveBackup,
            enabled = enabled,
        )
        // This phase calls requestReplaceServer rather than continueOperation, although it uses
        // the same replace label as the USE_DEVICE ready phase.
        SyncInitialAuthorityPhase.AWAITING_DESTRUCTIVE_CONFIRMATION -> VelvitixPrimaryButton(
            title = stringResource(R.string.sync_source_continue_replace_action),
            onClick = presenter::requestReplaceServer,
            enabled = enabled,
        )
        // Under USE_DEVICE the button carries the replace label; any other flow gets the plain
        // continue label. Both call continueOperation.
        SyncInitialAuthorityPhase.READY_FOR_REMOTE_MUTATION -> VelvitixPrimaryButton(
            title = stringResource(
                if (useDevice) R.string.sync_source_continue_replace_action else R.string.sync_source_continue_action,
            ),
            onClick = presenter::continueOperation,
            enabled = enabled,
        )
        // In these two phases, USE_SERVER offers requestReplaceLocal. Every other flow, USE_DEVICE
        // included, gets recovery content with the verifying message.
        SyncInitialAuthorityPhase.VERIFYING_REMOTE_GRAPH,
        SyncInitialAuthorityPhase.READY_FOR_FINAL_PUBLICATION,
        -> if (useServer) {
            VelvitixPrimaryButton(
                title = stringResource(R.string.sync_source_replace_local_action),
                onClick = presenter::requestReplaceLocal,
                enabled = enabled,
            )
        } else {
            RecoveryContent(stringResource(R.string.sync_flow_recovery_verifying), enabled, presenter)
        }
        SyncInitialAuthorityPhase.RECOVERING_REMOTE_MUTATION ->
            RecoveryContent(stringResource(R.string.sync_flow_recovery_remote_mutation), enabled, presenter)
        SyncInitialAuthorityPhase.ACKNOWLEDGING_TERMINAL ->
            RecoveryContent(stringResource(R.string.sync_flow_recovery_acknowledging), enabled, presenter)
        else -> SyncMessageCard(stringResource(R.string.sync_flow_awaiting_default))
    }
    // The cancel card and its explanatory footer appear only when the step says it can be
    // cancelled freely. Cancelling goes through requestCancel.
    if (step.freelyCancellable) {
        Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)) {
            VelvitixFormCard {
                VelvitixFormActionRow(
                    label = stringResource(R.string.sync_source_cancel_action),
                    onClick = presenter::requestCancel,
                    enabled = enabled,
                )
            }
            SyncFooterText(stringResource(R.string.sync_source_cancel_footer))
        }
    }
}

/**
 * Each pair holds a header string id and a body string id. The number prefix is index plus one, so
 * the first pair renders as "1. " followed by its header. The prefix is concatenated in code
 * rather than taken from a format resource.
 */
@Composable
private fun StepList(steps: List<Pair<Int, Int>>) {
    VelvitixFormCard {
        Column(
            modifier = Modifier.padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        ) {
            // Destructuring the pair gives the header id and the body id in that order, so
            // swapping them in a list would swap the title and body styles.
            steps.forEachIndexed { index, (header, body) ->
                Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)) {
                    Text(
                        text = "${index + 1}. ${stringResource(header)}",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    BodyText(stringResource(body), secondary = true)
                }
            }
        }
    }
}

/**
 * Every recovery variant shares the same continue-recovery button, which calls continueOperation.
 * Only the message passed in by the caller changes.
 */
@Composable
private fun RecoveryContent(message: String, enabled: Boolean, presenter: SyncDataSourcePresenter) {
    Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.large)) {
        SyncMessageCard(message)
        VelvitixPrimaryButton(
            title = stringResource(R.string.sync_source_continue_recovery_action),
            onClick = presenter::continueOperation,
            enabled = enabled,
        )
    }
}

/**
 * Maps the dialog kind to a title, a message and a confirm action, and adds a shared secondary
 * action. The secondary action and dismissing outside the dialog both call dismissDialog, so
 * neither changes the flow.
 */
@Composable
private fun SyncDataSourceDialogContent(dialog: SyncDataSourceDialog, presenter: SyncDataSourcePresenter) {
    // Only the CANCEL dialog gives its secondary action a label of its own; the other dialogs
    // share the generic dismiss label.
    val cancel = VelvitixConfirmationDialogAction(
        title = stringResource(
            if (dialog == SyncDataSourceDialog.CANCEL) R.string.sync_source_confirm_cancel_keep else R.string.sync_source_dialog_dismiss,
        ),
        style = VelvitixConfirmationDialogActionStyle.SECONDARY,
        onClick = presenter::dismissDialog,
    )
    // The when must return a Triple for every dialog kind. It is destructured into the title
    // resource, the message resource and the confirm action, which is built here because
    // stringResource must be called during composition.
    val (title, message, confirm) = when (dialog) {
        SyncDataSourceDialog.REPLACE_LOCAL -> Triple(
            R.string.sync_source_confirm_replace_local_title,
            R.string.sync_source_confirm_replace_local_message,
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.sync_source_replace_local_action),
                style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                onClick = presenter::confirmReplaceLocal,
            ),
        )
        SyncDataSourceDialog.REPLACE_SERVER -> Triple(
            R.string.sync_source_confirm_replace_server_title,
            R.string.sync_source_confirm_replace_server_message,
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.sync_source_confirm_replace_server_action),
                style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                onClick = presenter::confirmReplaceServer,
            ),
        )
        SyncDataSourceDialog.CANCEL -> Triple(
            R.string.sync_source_confirm_cancel_title,
            R.string.sync_source_confirm_cancel_message,
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.sync_source_confirm_cancel_action),
                style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                onClick = presenter::confirmCancel,
            ),
        )
        // Restart is the one confirmation styled as primary rather than destructive.
        SyncDataSourceDialog.RESTART -> Triple(
            R.string.sync_source_confirm_restart_title,
            R.string.sync_source_restart_message,
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.sync_source_confirm_restart_action),
                style = VelvitixConfirmationDialogActionStyle.PRIMARY,
                onClick = presenter::confirmRestart,
            ),
        )
    }
    // The actions are passed confirm first and secondary second.
    VelvitixConfirmationDialog(
        title = stringResource(title),
        message = stringResource(message),
        actions = listOf(confirm, cancel),
        onDismiss = presenter::dismissDialog,
    )
}

/** A paragraph of the data-source screen; secondary text is the muted note under it. */
@Composable
internal fun BodyText(text: String, secondary: Boolean = false) {
    // Secondary text uses bodyMedium in onSurfaceVariant; primary text uses bodyLarge in
    // onSurface.
    Text(
        text = text,
        style = if (secondary) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
        color = if (secondary) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * A top bar of at least 56dp with a back button, a centred title and a spacer that mirrors the
 * button. The title takes the weighted space between them, wraps to at most two lines, and is
 * marked as a heading for accessibility services.
 */
@Composable
internal fun SyncTopBar(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = VelvitixSpacing.xSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_back,
            contentDescription = stringResource(R.string.navigation_back_action),
            onClick = onBack,
        )
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = VelvitixSpacing.small)
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
        // Mirrors the back button, so the title stays centred.
        Spacer(modifier = Modifier.size(48.dp))
    }
}

/**
 * The title is optional; with null only the body paragraph is drawn inside the card.
 */
@Composable
internal fun SyncMessageCard(message: String, title: String? = null) {
    VelvitixFormCard {
        Column(
            modifier = Modifier.padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
        ) {
            title?.let { Text(text = it, style = MaterialTheme.typography.titleMedium) }
            BodyText(message)
        }
    }
}

/**
 * Pairs a 20dp indeterminate spinner with a message. It is used both for the loading placeholder
 * and for the busy state.
 */
@Composable
internal fun SyncProgressRow(message: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VelvitixSpacing.large),
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Text(text = message, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Muted small text with the same horizontal inset as the content cards, used under cards as an
 * explanatory note.
 */
@Composable
internal fun SyncFooterText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * SUCCESS uses the primary colour, ERROR the error colour, and WARNING the muted variant colour
 * rather than a dedicated warning colour.
 */
@Composable
private fun SyncFeedbackText(text: String, style: SyncDataSourceFeedbackStyle) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
        style = MaterialTheme.typography.bodyMedium,
        color = when (style) {
            SyncDataSourceFeedbackStyle.SUCCESS -> MaterialTheme.colorScheme.primary
            SyncDataSourceFeedbackStyle.WARNING -> MaterialTheme.colorScheme.onSurfaceVariant
            SyncDataSourceFeedbackStyle.ERROR -> MaterialTheme.colorScheme.error
        },
    )
}

/**
 * Maps each busy state to its progress label. LOADING shares its string with the placeholder shown
 * while the step is still null.
 */
private fun workingText(working: SyncDataSourceWorking): Int = when (working) {
    SyncDataSourceWorking.LOADING -> R.string.sync_source_loading
    SyncDataSourceWorking.CHOICE -> R.string.sync_source_choice_working
    SyncDataSourceWorking.LOCAL_BACKUP -> R.string.sync_source_save_local_backup_working
    SyncDataSourceWorking.SERVER_BACKUP -> R.string.sync_source_save_server_backup_working
    SyncDataSourceWorking.CONTINUE -> R.string.sync_source_continue_working
    SyncDataSourceWorking.CONTINUE_RECOVERY -> R.string.sync_source_continue_recovery_working
    SyncDataSourceWorking.REPLACE_LOCAL -> R.string.sync_source_confirm_replace_local_working
    SyncDataSourceWorking.REPLACE_SERVER -> R.string.sync_source_continue_replace_working
    SyncDataSourceWorking.INITIAL_UPLOAD -> R.string.sync_source_continue_initial_upload_working
    SyncDataSourceWorking.CANCEL -> R.string.sync_source_cancel_working
    SyncDataSourceWorking.BACKUP_PROOF -> R.string.sync_source_backup_proof_working
}

/**
 * Maps each feedback message to a string resource. The outdated-client and outdated-server
 * messages use the sync_contract strings, and UNAVAILABLE_CONFIGURATION uses the same string as
 * the unavailable-configuration card.
 */
private fun feedbackText(message: SyncDataSourceMessage): Int = when (message) {
    SyncDataSourceMessage.BACKUP_NOT_SAVED -> R.string.sync_source_warning_backup_not_saved
    SyncDataSourceMessage.LOCAL_BACKUP_FAILED -> R.string.sync_source_error_local_backup_failed
    SyncDataSourceMessage.SERVER_BACKUP_INVALID -> R.string.sync_source_error_server_backup_invalid
    SyncDataSourceMessage.SERVER_BACKUP_OFFLINE -> R.string.sync_source_error_server_backup_offline
    SyncDataSourceMessage.SERVER_BACKUP_FAILED -> R.string.sync_source_error_server_backup_failed
    SyncDataSourceMessage.SESSION_ROTATED -> R.string.sync_source_warning_session_rotated
    SyncDataSourceMessage.BINDING_CHANGED -> R.string.sync_source_warning_binding_changed
    SyncDataSourceMessage.ALREADY_RUNNING -> R.string.sync_source_warning_already_running
    SyncDataSourceMessage.OFFLINE -> R.string.sync_source_error_offline
    SyncDataSourceMessage.SERVICE_UNAVAILABLE -> R.string.sync_source_error_service_unavailable
    SyncDataSourceMessage.CLIENT_OUTDATED -> R.string.sync_contract_error_client_outdated
    SyncDataSourceMessage.SERVER_OUTDATED -> R.string.sync_contract_error_server_outdated
    SyncDataSourceMessage.UPLOAD_OFFLINE -> R.string.sync_source_error_upload_offline
    SyncDataSourceMessage.UPLOAD_SERVICE_UNAVAILABLE -> R.string.sync_source_error_upload_service_unavailable
    SyncDataSourceMessage.STATE_SUPERSEDED -> R.string.sync_source_warning_state_superseded
    SyncDataSourceMessage.SESSION_UNAVAILABLE -> R.string.sync_source_error_session_unavailable
    SyncDataSourceMessage.ATTENTION -> R.string.sync_source_warning_attention
    SyncDataSourceMessage.UNAVAILABLE_CONFIGURATION -> R.string.sync_source_error_unavailable_configuration
    SyncDataSourceMessage.GENERIC -> R.string.sync_source_error_generic
}

/**
 * The parameter is nullable, so null needs its own branch; it maps to the default block message.
 */
private fun blockerText(blocker: SyncInitialAuthorityBlocker?): Int = when (blocker) {
    SyncInitialAuthorityBlocker.LOCAL_REVISION_CHANGED -> R.string.sync_flow_block_local_revision_changed
    SyncInitialAuthorityBlocker.BINDING_CHANGED -> R.string.sync_flow_block_binding_changed
    SyncInitialAuthorityBlocker.REMOTE_SESSION_EXPIRED -> R.string.sync_flow_block_session_expired
    SyncInitialAuthorityBlocker.SERVER_CAS_CONFLICT -> R.string.sync_flow_block_cas_conflict
    SyncInitialAuthorityBlocker.REMOTE_VALIDATION_FAILED -> R.string.sync_flow_block_validation_failed
    SyncInitialAuthorityBlocker.REMOTE_INTERNAL_FAILURE -> R.string.sync_flow_block_internal_failure
    null -> R.string.sync_flow_block_default
}

/**
 * Shared list padding: large side insets, a small top gap, and a jumbo bottom gap that keeps the
 * last item off the screen edge.
 */
internal val SyncContentPadding = PaddingValues(
    start = VelvitixSpacing.large,
    end = VelvitixSpacing.large,
    top = VelvitixSpacing.small,
    bottom = VelvitixSpacing.jumbo,
)
