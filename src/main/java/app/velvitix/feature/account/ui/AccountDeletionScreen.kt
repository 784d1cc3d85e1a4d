/*
 * Renders a three-step account deletion flow (intro, backup export, password confirmation) from
 * the state that AccountDeletionPresenter publishes, and sends every user action back to that
 * presenter. The destination collects the presenter's state and picks a step composable from
 * state.step. It turns each new export effect into one launch of a create-document picker, and
 * hands the chosen URI string, or null on cancel or launch failure, to onExportDocumentResult.
 * When the screen leaves composition for real rather than for a configuration change, it calls
 * onSurfaceAbandoned. A skip-backup confirmation dialog is drawn over the steps while the state
 * asks for it.
 */
package app.velvitix.feature.account.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.text.format.DateFormat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.velvitixActionColors
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.backup.platform.backupCreateDocumentContract
import java.time.Instant
import java.time.ZoneId

/**
 * Upper bound for the content column, so the form stays readable on tablets and in landscape; the
 * outer Box centres the narrower column at the top.
 */
private val DELETION_MAX_WIDTH = 560.dp

@Composable
fun AccountDeletionDestination(
    presenter: AccountDeletionPresenter,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collects only while the lifecycle is at least STARTED, so a backgrounded screen stops
    // observing the presenter's state.
    val state by presenter.deletionState.collectAsStateWithLifecycle()
    // The picker result arrives as a nullable Uri; it is passed on as a string, or as null when no
    // document was chosen.
    val createDocument = rememberLauncherForActivityResult(backupCreateDocumentContract()) { uri ->
        presenter.onExportDocumentResult(uri?.toString())
    }
    // Keyed on the effect id rather than the effect itself, so the picker launches once for each
    // new export request and does not launch again on recomposition with the same id. When the
    // effect is cleared, the key changes and the block returns at once.
    LaunchedEffect(state.exportEffect?.id) {
        val effect = state.exportEffect ?: return@LaunchedEffect
        // Each launch failure is reported as a null result, the same outcome as a cancelled
        // picker, so the exception does not escape the effect's coroutine.
        // ActivityNotFoundException covers devices with no handler for the document intent.
        try {
            createDocument.launch(effect.filename)
        } catch (e: ActivityNotFoundException) {
            presenter.onExportDocumentResult(null)
        } catch (e: SecurityException) {
            presenter.onExportDocumentResult(null)
        } catch (e: IllegalStateException) {
            presenter.onExportDocumentResult(null)
        }
    }
    val context = LocalContext.current
    // Remembered per context so the wrapper chain is walked only when LocalContext changes, not on
    // every recomposition.
    val activity = remember(context) { context.findActivity() }
    // Keyed on Unit, so the dispose callback runs once, when this destination leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            // A rotation or other configuration change also disposes the composable. Skipping
            // onSurfaceAbandoned then keeps the presenter's flow state for the recreated screen. When
            // no activity is found, `!= true` treats the dispose as a real exit.
            if (activity?.isChangingConfigurations != true) presenter.onSurfaceAbandoned()
        }
    }
    // The Box holds the step column and, after it, the optional dialog, so the dialog is drawn
    // above the steps.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("account-deletion-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn before fillMaxWidth makes the column fill the width up to DELETION_MAX_WIDTH.
        // The inset and IME padding keep the content clear of system bars and the on-screen
        // keyboard.
        Column(
            modifier = Modifier
                .widthIn(max = DELETION_MAX_WIDTH)
                .fillMaxWidth()
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding(),
        ) {
            // On INTRO, back leaves the screen through onBack. On any later step it asks the
            // presenter to move back one step, so back from CONFIRM returns to BACKUP instead of
            // leaving the flow.
            DeletionTopBar(
                state = state,
                onBack = { if (state.step == AccountDeletionStep.INTRO) onBack() else presenter.goBack() },
            )
            // weight(1f) gives the scrollable area the height left under the top bar, so long
            // steps scroll while the bar stays fixed.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.xxLarge),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xxxLarge),
            ) {
                // Only the current step's content is composed; the other steps are not in the
                // tree.
                when (state.step) {
                    AccountDeletionStep.INTRO -> IntroStep(state = state, presenter = presenter)
                    AccountDeletionStep.BACKUP -> BackupStep(state = state, presenter = presenter)
                    AccountDeletionStep.CONFIRM -> ConfirmStep(state = state, presenter = presenter)
                }
            }
        }

        // Both the secondary "back up first" action and dismissing the dialog call
        // dismissSkipConfirmation. Only the destructive action goes on to
        // confirmSkipWithoutBackup.
        if (state.isShowingSkipConfirmation) {
            VelvitixConfirmationDialog(
                title = stringResource(R.string.account_deletion_skip_confirm_title),
                message = stringResource(R.string.account_deletion_skip_confirm_message),
                onDismiss = presenter::dismissSkipConfirmation,
                actions = listOf(
                    VelvitixConfirmationDialogAction(
                        title = stringResource(R.string.account_deletion_skip_confirm_action),
                        style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                        testTag = "account-deletion-skip-confirm",
                        onClick = presenter::confirmSkipWithoutBackup,
                    ),
                    VelvitixConfirmationDialogAction(
                        title = stringResource(R.string.account_deletion_skip_confirm_backup_first),
                        style = VelvitixConfirmationDialogActionStyle.SECONDARY,
                        onClick = presenter::dismissSkipConfirmation,
                    ),
                ),
            )
        }
    }
}

/**
 * The top bar disables back while the presenter reports isBusy, so the user cannot leave a step
 * during an export or deletion request.
 */
@Composable
private fun DeletionTopBar(
    state: AccountDeletionUiState,
    onBack: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = VelvitixSpacing.xSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_back,
            contentDescription = stringResource(R.string.navigation_back_action),
            onClick = onBack,
            enabled = !state.isBusy,
            modifier = Modifier.testTag("account-deletion-back"),
        )
        Text(
            text = stringResource(R.string.account_deletion_title),
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
        // Offsets the leading back button so the weighted title sits near the centre of the row
        // rather than shifted to the right.
        Spacer(modifier = Modifier.size(48.dp))
    }
}

/**
 * Step one lists what deletion does. Its continue button stays locked while state.confirmCountdown
 * is positive.
 */
@Composable
private fun ColumnScope.IntroStep(
    state: AccountDeletionUiState,
    presenter: AccountDeletionPresenter,
) {
    StepCaption(index = 1)
    AccountAuthHero(
        iconRes = R.drawable.ic_trash,
        tint = MaterialTheme.velvitixActionColors.destructive,
        title = stringResource(R.string.account_deletion_title),
        subtitle = stringResource(R.string.account_deletion_intro_subtitle),
    )

    // Two negative consequences and one positive one, told apart by icon and tint inside
    // ConsequenceRow.
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(VelvitixSpacing.medium),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        ) {
            ConsequenceRow(positive = false, text = stringResource(R.string.account_deletion_consequence_no_login))
            ConsequenceRow(positive = false, text = stringResource(R.string.account_deletion_consequence_other_devices))
            ConsequenceRow(positive = true, text = stringResource(R.string.account_deletion_consequence_local))
        }
    }

    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics block below.
    val hint = stringResource(R.string.account_deletion_continue_hint)
    // With confirmCountdown = 3, the label is the countdown string formatted with 3 and the button
    // is disabled. At 0 or below, the plain continue label shows and the button becomes enabled.
    // The intro button never shows a working state, so workingText is left empty.
    AccountPrimaryButton(
        text = if (state.confirmCountdown > 0) {
            stringResource(R.string.account_deletion_continue_countdown, state.confirmCountdown)
        } else {
            stringResource(R.string.account_deletion_continue)
        },
        workingText = "",
        isWorking = false,
        enabled = state.confirmCountdown <= 0,
        onClick = presenter::continueFromIntro,
        modifier = Modifier.semantics {
            // The state description is set only while counting down, so screen readers hear why
            // the button is disabled; once the countdown ends, it carries no extra description.
            if (state.confirmCountdown > 0) stateDescription = hint
        },
        testTag = "account-deletion-continue",
    )
}

/**
 * Step two offers a backup export before deletion. Its layout switches on isExportReviewed: before
 * review, export is the primary action and skipping is a secondary link; after review, continuing
 * is primary and exporting becomes the secondary link.
 */
@Composable
private fun ColumnScope.BackupStep(
    state: AccountDeletionUiState,
    presenter: AccountDeletionPresenter,
) {
    StepCaption(index = 2)
    AccountAuthHero(
        iconRes = R.drawable.ic_backup_export,
        tint = MaterialTheme.colorScheme.primary,
        title = stringResource(R.string.account_deletion_backup_title),
        subtitle = stringResource(R.string.account_deletion_backup_subtitle),
    )

    // The success card appears only once a completion time is recorded, and shows that time in the
    // user's locale through formatCompletedAt.
    state.exportCompletedAtEpochMillis?.let { completedAt ->
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Row(
                modifier = Modifier.padding(VelvitixSpacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_check_circle),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = accountFeedbackTint(AccountFeedbackStyle.SUCCESS),
                )
                Text(
                    text = stringResource(
                        R.string.account_deletion_backup_saved,
                        formatCompletedAt(completedAt),
                    ),
                    modifier = Modifier
                        .padding(start = VelvitixSpacing.medium)
                        .fillMaxWidth()
                        .testTag("account-deletion-export-completed"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    // The feedback style comes from state, and the visible text comes from the trailing lambda,
    // which resolves the deletion-specific message. AccountUiMessage.Generic is the message object
    // passed alongside it.
    state.feedback?.let { feedback ->
        AccountFeedbackLabel(
            feedback = AccountFeedback(AccountUiMessage.Generic, feedback.style),
            modifier = Modifier.testTag("account-deletion-feedback"),
        ) { accountDeletionMessageText(feedback.message) }
    }

    Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium)) {
        // After review, the export link label reads "export again" when a completion time exists
        // and "export" otherwise.
        if (state.isExportReviewed) {
            AccountPrimaryButton(
                text = stringResource(R.string.account_deletion_continue),
                workingText = "",
                isWorking = false,
                enabled = !state.isBusy,
                onClick = presenter::continueToConfirm,
                testTag = "account-deletion-continue",
            )
            TextButton(
                onClick = presenter::exportBackup,
                enabled = !state.isBusy,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .testTag("account-deletion-export-button"),
            ) {
                Text(
                    stringResource(
                        if (state.exportCompletedAtEpochMillis != null) {
                            R.string.account_deletion_export_again
                        } else {
                            R.string.account_deletion_export
                        },
                    ),
                )
            }
        } else {
            // Before review, isExporting swaps the primary label for the exporting text. Skipping
            // does not advance at once: it opens the confirmation dialog through
            // requestSkipConfirmation.
            AccountPrimaryButton(
                text = stringResource(R.string.account_deletion_export),
                workingText = stringResource(R.string.account_deletion_exporting),
                isWorking = state.isExporting,
                enabled = !state.isBusy,
                onClick = presenter::exportBackup,
                testTag = "account-deletion-export-button",
            )
            TextButton(
                onClick = presenter::requestSkipConfirmation,
                enabled = !state.isBusy,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .testTag("account-deletion-skip-export-button"),
            ) {
                Text(
                    text = stringResource(R.string.account_deletion_skip),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Step three collects the password and submits the deletion. Both the keyboard Done action and the
 * submit button are gated on state.canRequestDeletion, so the two paths follow the same rule.
 */
@Composable
private fun ConfirmStep(
    state: AccountDeletionUiState,
    presenter: AccountDeletionPresenter,
) {
    StepCaption(index = 3)
    AccountAuthHero(
        iconRes = R.drawable.ic_trash,
        tint = MaterialTheme.velvitixActionColors.destructive,
        title = stringResource(R.string.account_deletion_confirm_title),
        subtitle = stringResource(R.string.account_deletion_confirm_subtitle),
    )

    // The warning shows only when no export completion is recorded, which includes the path where
    // the backup step was skipped.
    if (state.exportCompletedAtEpochMillis == null) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Row(
                modifier = Modifier.padding(VelvitixSpacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_warning),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.velvitixActionColors.destructive,
                )
                Text(
                    text = stringResource(R.string.account_deletion_no_backup_warning),
                    modifier = Modifier.padding(start = VelvitixSpacing.medium),
                    color = MaterialTheme.velvitixActionColors.destructive,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
        ) {
            // Every container and indicator colour is transparent so the surrounding Surface
            // supplies the field's background and shape. Input is masked, and autocorrect is
            // turned off for password entry.
            TextField(
                value = state.password,
                onValueChange = presenter::onPasswordChanged,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .testTag("account-deletion-password"),
                enabled = !state.isBusy,
                placeholder = { Text(stringResource(R.string.account_deletion_password_label)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = submitKeyboardActions(
                    enabled = state.canRequestDeletion,
                ) { presenter.requestDeletion() },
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
        Text(
            text = stringResource(R.string.account_deletion_password_footnote),
            modifier = Modifier.padding(horizontal = VelvitixSpacing.xSmall),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Same pattern as the backup step: the style comes from state, and the text is resolved
    // through accountDeletionMessageText.
    state.feedback?.let { feedback ->
        AccountFeedbackLabel(
            feedback = AccountFeedback(AccountUiMessage.Generic, feedback.style),
            modifier = Modifier.testTag("account-deletion-feedback"),
        ) { accountDeletionMessageText(feedback.message) }
    }

    // While isDeleting is set, the button shows the deleting text. Destructive container colour
    // and onError content mark this as the irreversible action.
    AccountPrimaryButton(
        text = stringResource(R.string.account_deletion_submit),
        workingText = stringResource(R.string.account_deletion_deleting),
        isWorking = state.isDeleting,
        enabled = state.canRequestDeletion,
        onClick = presenter::requestDeletion,
        testTag = "account-deletion-submit",
        containerColor = MaterialTheme.velvitixActionColors.destructive,
        contentColor = MaterialTheme.colorScheme.onError,
    )
}

/**
 * The 1-based index is formatted into the step string, so index = 2 fills the string's argument
 * with 2.
 */
@Composable
private fun StepCaption(index: Int) {
    Text(
        text = stringResource(R.string.account_deletion_step, index),
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * When positive is true the row shows a check icon in the success tint; when false, a close icon
 * in the destructive colour. The icons have no content description because the text beside them
 * carries the meaning.
 */
@Composable
private fun ConsequenceRow(positive: Boolean, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            painter = painterResource(
                if (positive) R.drawable.ic_check_circle else R.drawable.ic_close_circle,
            ),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (positive) {
                accountFeedbackTint(AccountFeedbackStyle.SUCCESS)
            } else {
                MaterialTheme.velvitixActionColors.destructive
            },
        )
        Text(
            text = text,
            modifier = Modifier
                .padding(start = VelvitixSpacing.medium)
                .fillMaxWidth(),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Formats an epoch time as date plus time of day in the first configured locale, honouring the
 * device's 12/24-hour setting. The formatter is remembered against locale and the 24-hour flag and
 * rebuilt only when one of them changes. The zone is read from the system default when the
 * formatter is built.
 */
@Composable
private fun formatCompletedAt(epochMillis: Long): String {
    val locale = LocalConfiguration.current.locales[0]
    val is24HourFormat = DateFormat.is24HourFormat(LocalContext.current)
    val formatter = remember(locale, is24HourFormat) {
        systemTimeOfDayFormat(locale, is24HourFormat)
            .dateTimeFormatter(
                datePattern = "d MMM yyyy",
                zoneId = ZoneId.systemDefault(),
            )
    }
    // The epoch milliseconds become an Instant, which the formatter renders in the zone chosen
    // above.
    return formatter.format(Instant.ofEpochMilli(epochMillis))
}

/**
 * Maps each deletion message to its localised string. Because this when is an expression with no
 * else branch, the compiler rejects it until a new message type gets its own branch here.
 */
@Composable
fun accountDeletionMessageText(message: AccountDeletionMessage): String {
    return when (message) {
        AccountDeletionMessage.ExportFailed -> stringResource(R.string.account_deletion_export_failed)
        AccountDeletionMessage.ExportSaved -> stringResource(R.string.account_deletion_export_saved)
        AccountDeletionMessage.ExportCancelled -> stringResource(R.string.account_deletion_export_cancelled)
        AccountDeletionMessage.ExportSaveFailed -> stringResource(R.string.account_deletion_export_save_failed)
        AccountDeletionMessage.RecoveryRequired -> stringResource(R.string.account_deletion_error_recovery)
        AccountDeletionMessage.WrongPassword -> stringResource(R.string.account_deletion_error_password)
        is AccountDeletionMessage.RateLimited -> stringResource(
            R.string.account_deletion_error_rate_limited,
            message.retryAfterSeconds,
        )
        AccountDeletionMessage.TransportFailure -> stringResource(R.string.account_deletion_error_transport)
        AccountDeletionMessage.DeletionInFlight -> stringResource(R.string.account_deletion_error_in_flight)
        AccountDeletionMessage.Unauthorized -> stringResource(R.string.account_deletion_error_unauthorized)
        AccountDeletionMessage.PasswordLength -> stringResource(R.string.account_deletion_error_password_length)
        AccountDeletionMessage.ServiceUnavailable -> stringResource(R.string.account_deletion_error_service)
        AccountDeletionMessage.SessionRefreshed -> stringResource(R.string.account_deletion_error_session_refreshed)
        AccountDeletionMessage.RequestExpired -> stringResource(R.string.account_deletion_error_expired)
        AccountDeletionMessage.PendingContinues -> stringResource(R.string.account_deletion_error_pending)
        AccountDeletionMessage.PasswordRequired -> stringResource(R.string.account_deletion_error_password_required)
        AccountDeletionMessage.AlreadyRunning -> stringResource(R.string.account_deletion_error_running)
        AccountDeletionMessage.BindingChanged -> stringResource(R.string.account_deletion_error_binding)
        AccountDeletionMessage.StartFailed -> stringResource(R.string.account_deletion_error_start)
        AccountDeletionMessage.SessionChanged -> stringResource(R.string.account_deletion_error_session)
        AccountDeletionMessage.Generic -> stringResource(R.string.account_deletion_error_generic)
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity. LocalContext
 * can be a wrapper, such as a themed context, around the Activity, so a plain cast could fail. An
 * Activity is itself a ContextWrapper, so the check inside the loop catches it. If the chain ends
 * at a context that is not a wrapper, the result is null.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
