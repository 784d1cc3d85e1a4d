/*
 * Shows the wrapped content only once account-deletion recovery reports Ready; every other state
 * replaces that content with a full-screen recovery view. The gate collects the presenter's
 * recoveryState and picks one of four layouts: a spinner, a password prompt, a continue-or-exit
 * decision, or a one-button result screen. Each button hands the user's choice back to the
 * presenter, through resume, retry, acknowledgeRestart, deferDecision or discardPreCommitIntent.
 * The next state the presenter emits then picks the next screen. The password, decision and retry
 * screens also read the presenter's lastFailure flow to explain the previous attempt, and an
 * optional backup export presenter adds an export button on most non-progress screens.
 */
package app.velvitix.feature.account.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.velvitix.R
import app.velvitix.core.auth.deletion.AccountDeletionLifecyclePhase
import app.velvitix.core.auth.deletion.AccountDeletionPasswordPolicy
import app.velvitix.core.designsystem.velvitixActionColors
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.backup.ui.BackupExportPresenter
import app.velvitix.feature.backup.ui.LockedStateBackupExportButton

/**
 * Screen-level switch over AccountDeletionRecoveryState. The given modifier is applied to every
 * recovery screen but is not passed to content, so the caller's content keeps its own layout.
 * Passing a null exportPresenter hides every export button this gate would show.
 */
@Composable
internal fun AccountDeletionRecoveryGate(
    presenter: AccountDeletionRecoveryPresenter,
    exportPresenter: BackupExportPresenter?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Collection follows the lifecycle, so state updates are not collected while the host is below
    // its active lifecycle state, and the latest value is picked up again when it returns.
    val state by presenter.recoveryState.collectAsStateWithLifecycle()
    // The Unit key makes this run once each time the gate enters composition, not on every state
    // change. revalidate is therefore requested on first display and again only if the gate is
    // removed and recomposed.
    LaunchedEffect(Unit) { presenter.revalidate() }

    // Copying the delegated state into a local val allows smart casts in the branches, so fields
    // such as current.phase and current.reason can be read directly.
    when (val current = state) {
        // Ready is the only branch that renders the caller's content. All other branches keep it
        // out of composition entirely.
        AccountDeletionRecoveryState.Ready -> content()

        AccountDeletionRecoveryState.Checking -> RecoveryProgress(
            title = stringResource(R.string.account_deletion_recovery_checking),
            modifier = modifier,
        )

        is AccountDeletionRecoveryState.Recovering -> RecoveryProgress(
            title = stringResource(
                if (current.phase.order >= AccountDeletionLifecyclePhase.REMOTE_COMMITTED.order) {
                    // Phases are compared by their order value rather than by identity. A phase
                    // whose order equals REMOTE_COMMITTED's or is higher shows the finishing text.
                    // Any lower order shows the confirming text, the same string the primary
                    // buttons use as workingText.
                    R.string.account_deletion_recovery_finishing
                } else {
                    R.string.account_deletion_recovery_confirming
                },
            ),
            modifier = modifier,
        )

        is AccountDeletionRecoveryState.PasswordRequired -> RecoveryPasswordContent(
            required = current,
            presenter = presenter,
            exportPresenter = exportPresenter,
            modifier = modifier,
        )

        is AccountDeletionRecoveryState.DecisionRequired -> RecoveryDecisionContent(
            required = current,
            presenter = presenter,
            exportPresenter = exportPresenter,
            modifier = modifier,
        )

        is AccountDeletionRecoveryState.RetryRequired -> RecoveryRetryContent(
            required = current,
            presenter = presenter,
            exportPresenter = exportPresenter,
            modifier = modifier,
        )

        is AccountDeletionRecoveryState.RestartRequired -> RecoveryTerminalContent(
            title = stringResource(R.string.account_deletion_recovery_restart_title),
            message = stringResource(
                when (current.reason) {
                    // This when is an argument expression, so it must be exhaustive over
                    // RestartReason; adding a reason will not compile until it is given a message
                    // here.
                    AccountDeletionRecoveryState.RestartReason.NOT_COMMITTED ->
                        R.string.account_deletion_recovery_restart_message
                    AccountDeletionRecoveryState.RestartReason.UNRECOGNIZED_BY_SERVER ->
                        R.string.account_deletion_recovery_restart_unrecognized_message
                    AccountDeletionRecoveryState.RestartReason.UNREADABLE ->
                        R.string.account_deletion_recovery_restart_unreadable_message
                },
            ),
            actionTitle = stringResource(R.string.account_deletion_recovery_continue),
            actionTestTag = "account-deletion-recovery-continue",
            onAction = presenter::acknowledgeRestart,
            exportPresenter = null,
            modifier = modifier.testTag("account-deletion-recovery-restart"),
        )

        // CheckFailed offers another check through retry and keeps the export button, whereas
        // RestartRequired above passes a null exportPresenter and so never shows one.
        AccountDeletionRecoveryState.CheckFailed -> RecoveryTerminalContent(
            title = stringResource(R.string.account_deletion_recovery_check_failed_title),
            message = stringResource(R.string.account_deletion_recovery_check_failed_message),
            actionTitle = stringResource(R.string.account_deletion_recovery_check_again),
            actionTestTag = "account-deletion-recovery-check-again",
            onAction = presenter::retry,
            exportPresenter = exportPresenter,
            modifier = modifier.testTag("account-deletion-recovery-check-failed"),
        )
    }
}

/**
 * Non-interactive waiting screen used for both Checking and Recovering. It has no scroll container
 * and no buttons, and the caller decides the title text.
 */
@Composable
private fun RecoveryProgress(
    title: String,
    modifier: Modifier = Modifier,
) {
    AccountRootSurface(
        modifier = modifier.testTag("account-deletion-recovery-progress"),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(VelvitixSpacing.xxLarge),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Indeterminate indicator; no progress value is tracked for recovery.
            CircularProgressIndicator()
            Text(
                text = title,
                modifier = Modifier.padding(top = VelvitixSpacing.medium),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            // This hint is fixed and appears under every progress title, whichever state chose the
            // title.
            Text(
                text = stringResource(R.string.account_deletion_recovery_keep_open),
                modifier = Modifier.padding(top = VelvitixSpacing.small),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Prompt for the account password when the presenter needs it to continue deletion. The typed
 * value lives only in this composable and is sent through presenter.resume.
 */
@Composable
private fun RecoveryPasswordContent(
    required: AccountDeletionRecoveryState.PasswordRequired,
    presenter: AccountDeletionRecoveryPresenter,
    exportPresenter: BackupExportPresenter?,
    modifier: Modifier = Modifier,
) {
    // Failure from the presenter's previous attempt, shown above the field; null means no note is
    // rendered.
    val lastFailure by presenter.lastFailure.collectAsStateWithLifecycle()
    // Plain remember rather than rememberSaveable, so the typed password is not written into saved
    // instance state. It is lost whenever this composable leaves composition.
    var passwordValue by remember { mutableStateOf("") }
    // Recomputed on every recomposition from the current text. It gates both the submit button and
    // the keyboard Done action, so the two submit paths accept exactly the same input.
    // submitPassword reads the value into a local first, because passwordValue is reset before
    // resume runs.
    val canConfirm = AccountDeletionPasswordPolicy.accepts(passwordValue)
    // The field is cleared before the password is handed to the presenter.
    val submitPassword: () -> Unit = {
        val password = passwordValue
        passwordValue = ""
        presenter.resume(password)
    }

    AccountRootSurface(
        modifier = modifier.testTag("account-deletion-recovery-password-required"),
    ) {
        // imePadding is used only on this screen because it is the only one with a text field.
        // Together with verticalScroll it keeps the field and buttons reachable when the keyboard
        // takes up space.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xxLarge),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the readable width at 560 dp on wide screens while the outer column keeps it
            // centred. Children inside are start-aligned.
            Column(
                modifier = Modifier.widthIn(max = 560.dp),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xxLarge),
                horizontalAlignment = Alignment.Start,
            ) {
                AccountAuthHero(
                    iconRes = R.drawable.ic_trash,
                    tint = MaterialTheme.velvitixActionColors.destructive,
                    title = stringResource(R.string.account_deletion_recovery_header),
                    subtitle = stringResource(
                        when (required.phase) {
                            // Only the two authorization phases get dedicated wording; any other
                            // phase that reaches PasswordRequired falls through to the default
                            // message.
                            AccountDeletionLifecyclePhase.AUTHORIZATION_PREPARED ->
                                R.string.account_deletion_recovery_message_prepared
                            AccountDeletionLifecyclePhase.AUTHORIZATION_MAY_HAVE_STARTED ->
                                R.string.account_deletion_recovery_message_may_have_started
                            else -> R.string.account_deletion_recovery_message_default
                        },
                    ),
                )
                // The note sits between the header and the field, so it stays visible above the
                // input on retry.
                lastFailure?.let { failure -> RecoveryFailureNoteLabel(failure) }
                Column(
                    verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                ) {
                    Surface(
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        // Every edit passes through limitedToMaximumLength before it is stored, so
                        // the field can never hold text longer than the policy allows. Pasted text
                        // is cut rather than rejected.
                        TextField(
                            value = passwordValue,
                            onValueChange = { value ->
                                passwordValue = AccountDeletionPasswordPolicy.limitedToMaximumLength(value)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp)
                                .testTag("account-deletion-recovery-password"),
                            placeholder = { Text(stringResource(R.string.account_password_label)) },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                autoCorrectEnabled = false,
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Done,
                            ),
                            keyboardActions = submitKeyboardActions(
                                enabled = canConfirm,
                                onSubmit = submitPassword,
                            ),
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                disabledContainerColor = Color.Transparent,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent,
                                disabledIndicatorColor = Color.Transparent,
                            ),
                        )
                    }
                    // Fixed helper text under the field; it does not change with phase or failure.
                    Text(
                        text = stringResource(R.string.account_deletion_recovery_password_footer),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // enabled uses the same canConfirm as the keyboard action; onClick is the same
                // submitPassword lambda, so both paths clear the field the same way.
                AccountPrimaryButton(
                    text = stringResource(R.string.account_deletion_recovery_resume),
                    workingText = stringResource(R.string.account_deletion_recovery_confirming),
                    isWorking = false,
                    enabled = canConfirm,
                    onClick = submitPassword,
                    testTag = "account-deletion-recovery-submit",
                )
                // The discard and defer exits appear below the main action here and on the
                // decision screen.
                RecoveryPreCommitExits(required.phase, presenter, exportPresenter)
            }
        }
    }
}

/**
 * Same layout as the password screen without a field: the user only chooses whether to continue,
 * so resume is called with a null password.
 */
@Composable
private fun RecoveryDecisionContent(
    required: AccountDeletionRecoveryState.DecisionRequired,
    presenter: AccountDeletionRecoveryPresenter,
    exportPresenter: BackupExportPresenter?,
    modifier: Modifier = Modifier,
) {
    // Read independently of the password screen's collection, so switching between these states
    // keeps showing the presenter's current failure.
    val lastFailure by presenter.lastFailure.collectAsStateWithLifecycle()
    AccountRootSurface(
        modifier = modifier.testTag("account-deletion-recovery-decision-required"),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xxLarge),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier.widthIn(max = 560.dp),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xxLarge),
                horizontalAlignment = Alignment.Start,
            ) {
                AccountAuthHero(
                    iconRes = R.drawable.ic_trash,
                    tint = MaterialTheme.velvitixActionColors.destructive,
                    title = stringResource(R.string.account_deletion_recovery_header),
                    subtitle = stringResource(R.string.account_deletion_recovery_decision_message),
                )
                lastFailure?.let { failure -> RecoveryFailureNoteLabel(failure) }
                // Always enabled because there is no input to validate. The null argument
                // distinguishes this path from the password submission.
                AccountPrimaryButton(
                    text = stringResource(R.string.account_deletion_recovery_resume),
                    workingText = stringResource(R.string.account_deletion_recovery_confirming),
                    isWorking = false,
                    enabled = true,
                    onClick = { presenter.resume(null) },
                    testTag = "account-deletion-recovery-decision-continue",
                )
                // The phase comes from the DecisionRequired state, so the discard dialog can word
                // its message for that phase.
                RecoveryPreCommitExits(required.phase, presenter, exportPresenter)
            }
        }
    }
}

/**
 * Failure screen offering retry. Its message and icon are derived from lastFailure and from
 * whether the phase has reached REMOTE_COMMITTED.
 */
@Composable
private fun RecoveryRetryContent(
    required: AccountDeletionRecoveryState.RetryRequired,
    presenter: AccountDeletionRecoveryPresenter,
    exportPresenter: BackupExportPresenter?,
    modifier: Modifier = Modifier,
) {
    // Read at this level because it feeds both the message and the icon of the terminal layout.
    val lastFailure by presenter.lastFailure.collectAsStateWithLifecycle()
    // listOfNotNull drops a missing note, so the message is just the phase text when there is no
    // failure. With a Network note it becomes the transport text, a blank line, then the phase
    // text. Phase choice works as in the gate: an order at or above REMOTE_COMMITTED's selects the
    // post-commit wording.
    RecoveryTerminalContent(
        title = stringResource(R.string.account_deletion_recovery_failed_title),
        message = listOfNotNull(
            lastFailure?.let { failure -> recoveryFailureNoteText(failure) },
            stringResource(
                if (required.phase.order >= AccountDeletionLifecyclePhase.REMOTE_COMMITTED.order) {
                    R.string.account_deletion_recovery_retry_post_commit
                } else {
                    R.string.account_deletion_recovery_retry_pre_commit
                },
            ),
        ).joinToString("\n\n"),
        actionTitle = stringResource(R.string.account_deletion_recovery_retry),
        actionTestTag = "account-deletion-recovery-retry",
        onAction = presenter::retry,
        exportPresenter = exportPresenter,
        modifier = modifier.testTag("account-deletion-recovery-failed"),
        iconRes = recoveryFailureNoteIcon(lastFailure),
    )
}

/**
 * Shared layout for result screens with one primary action: restart, failed check and retry.
 * Unlike the pre-commit screens it offers no discard or defer exits and centres everything.
 */
@Composable
private fun RecoveryTerminalContent(
    title: String,
    message: String,
    actionTitle: String,
    actionTestTag: String,
    onAction: () -> Unit,
    exportPresenter: BackupExportPresenter?,
    modifier: Modifier = Modifier,
    iconRes: Int = R.drawable.ic_restore,
) {
    // The caller supplies the test tag via modifier, so each terminal state can be told apart even
    // though they share this layout.
    AccountRootSurface(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier.widthIn(max = 560.dp),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xxLarge),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Tinted with tertiary rather than the destructive colour used on the password and
                // decision headers. iconRes defaults to ic_restore unless the caller overrides it,
                // as the retry screen does.
                AccountAuthHero(
                    iconRes = iconRes,
                    tint = MaterialTheme.colorScheme.tertiary,
                    title = title,
                    subtitle = message,
                )
                // workingText is empty because isWorking is fixed false for these actions.
                AccountPrimaryButton(
                    text = actionTitle,
                    workingText = "",
                    isWorking = false,
                    enabled = true,
                    onClick = onAction,
                    testTag = actionTestTag,
                )
                // Export appears only when the caller passes a presenter; the restart branch
                // always passes null.
                if (exportPresenter != null) {
                    LockedStateBackupExportButton(presenter = exportPresenter)
                }
            }
        }
    }
}

/**
 * Exit actions shared by the password and decision screens: discard the pending intent after
 * confirmation, or defer the decision, plus an optional backup export with its own footnote.
 */
@Composable
private fun RecoveryPreCommitExits(
    phase: AccountDeletionLifecyclePhase,
    presenter: AccountDeletionRecoveryPresenter,
    exportPresenter: BackupExportPresenter?,
) {
    // Dialog visibility is local to this composable, so it resets to hidden whenever these exits
    // leave composition, for example when the state changes.
    var showDiscard by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Discard only opens the confirmation dialog; the presenter is called from the dialog's
        // confirm action.
        TextButton(
            onClick = { showDiscard = true },
            modifier = Modifier.testTag("account-deletion-recovery-discard"),
        ) { Text(stringResource(R.string.account_deletion_recovery_discard_action)) }
        // Defer calls the presenter directly with no confirmation step.
        TextButton(
            onClick = presenter::deferDecision,
            modifier = Modifier.testTag("account-deletion-recovery-defer"),
        ) { Text(stringResource(R.string.account_deletion_recovery_defer)) }
        // Footnote under the defer button; shown regardless of phase.
        Text(
            text = stringResource(R.string.account_deletion_recovery_defer_footnote),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        // The export button and its footnote appear together and only when an export presenter
        // exists.
        exportPresenter?.let {
            LockedStateBackupExportButton(
                presenter = it,
                modifier = Modifier.padding(top = VelvitixSpacing.medium),
            )
            Text(
                text = stringResource(R.string.account_deletion_recovery_export_footnote),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // Placed outside the column so the dialog is not laid out as part of the button stack.
    if (showDiscard) {
        RecoveryDiscardConfirmation(
            phase = phase,
            presenter = presenter,
            onDismiss = { showDiscard = false },
        )
    }
}

/**
 * Confirmation before discarding a deletion intent. The message depends on whether the phase is
 * exactly AUTHORIZATION_PREPARED; every other phase, including AUTHORIZATION_MAY_HAVE_STARTED,
 * gets the sent-message wording.
 */
@Composable
private fun RecoveryDiscardConfirmation(
    phase: AccountDeletionLifecyclePhase,
    presenter: AccountDeletionRecoveryPresenter,
    onDismiss: () -> Unit,
) {
    // Two actions: a destructive discard and a secondary keep. Dismissal outside the buttons also
    // runs onDismiss, which only hides the dialog.
    VelvitixConfirmationDialog(
        title = stringResource(R.string.account_deletion_recovery_discard_title),
        message = stringResource(
            if (phase == AccountDeletionLifecyclePhase.AUTHORIZATION_PREPARED) {
                R.string.account_deletion_recovery_discard_message
            } else {
                R.string.account_deletion_recovery_discard_sent_message
            },
        ),
        onDismiss = onDismiss,
        actions = listOf(
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.account_deletion_recovery_discard_action),
                style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                onClick = {
                    onDismiss()
                    presenter.discardPreCommitIntent()
                },
                testTag = "account-deletion-recovery-discard-confirm",
            ),
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.account_deletion_recovery_discard_keep),
                style = VelvitixConfirmationDialogActionStyle.SECONDARY,
                onClick = onDismiss,
            ),
        ),
    )
}

/**
 * Compact icon-and-text row describing the previous failure; the icon and text come from the two
 * mapping functions below.
 */
@Composable
private fun RecoveryFailureNoteLabel(
    note: AccountDeletionRecoveryFailureNote,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("account-deletion-recovery-failure-note"),
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the text next to it carries the meaning.
        Icon(
            painter = painterResource(id = recoveryFailureNoteIcon(note)),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = recoveryFailureNoteText(note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Total mapping from failure to drawable. It takes a nullable note so the retry screen can pass a
 * missing failure and get ic_warning. ServerUnavailable and RateLimited share the alert icon; a
 * RateLimited note matches on type regardless of its delay.
 */
private fun recoveryFailureNoteIcon(note: AccountDeletionRecoveryFailureNote?): Int =
    when (note) {
        is AccountDeletionRecoveryFailureNote.Network -> R.drawable.ic_wifi_off
        AccountDeletionRecoveryFailureNote.ServerUnavailable,
        is AccountDeletionRecoveryFailureNote.RateLimited -> R.drawable.ic_alert_circle
        AccountDeletionRecoveryFailureNote.SessionUnavailable -> R.drawable.ic_person_alert_circle
        null -> R.drawable.ic_warning
    }

/**
 * Composable because it resolves string resources. Network text is produced by
 * accountTransportFailureText from the note's kind. The rate-limited message embeds
 * accountRetryDelayText for retryAfterSeconds as its format argument.
 */
@Composable
private fun recoveryFailureNoteText(note: AccountDeletionRecoveryFailureNote): String =
    when (note) {
        is AccountDeletionRecoveryFailureNote.Network -> accountTransportFailureText(note.kind)
        AccountDeletionRecoveryFailureNote.ServerUnavailable ->
            stringResource(R.string.account_deletion_recovery_note_server_unavailable)

        is AccountDeletionRecoveryFailureNote.RateLimited ->
            stringResource(
                R.string.account_deletion_recovery_note_rate_limited,
                accountRetryDelayText(note.retryAfterSeconds),
            )

        AccountDeletionRecoveryFailureNote.SessionUnavailable ->
            stringResource(R.string.account_deletion_recovery_note_session_unavailable)
    }
