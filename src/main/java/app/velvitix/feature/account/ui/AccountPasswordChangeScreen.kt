/*
 * A Compose screen for changing the account password. It draws whatever the presenter's
 * passwordChangeState flow emits and sends every field edit and submit back to presenter methods,
 * so the presenter owns all form state. The destination loads the presenter when it first enters
 * composition. On dispose it reports the surface as abandoned, except during a configuration
 * change. For each new success id it shows a toast, consumes that success and navigates back. The
 * content part chains keyboard focus across the three password fields and turns presenter message
 * values into localized strings.
 */
package app.velvitix.feature.account.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.velvitix.R
import app.velvitix.core.auth.password.AccountPasswordPolicy
import app.velvitix.core.designsystem.LocalVelvitixToast
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToastStyle
import app.velvitix.core.designsystem.velvitixStatusColors

/**
 * Caps the form width on wide windows so the fields stay readable. The outer column's
 * CenterHorizontally then centres this capped column.
 */
private val PASSWORD_CHANGE_MAX_WIDTH = 560.dp

/** Walks the wrapper chain down to the hosting activity, if any. */
private tailrec fun Context.findHostActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findHostActivity()
    else -> null
}

/**
 * Entry point that connects a presenter to the screen. onBack is called from the top bar's back
 * button and again after a successful change.
 */
@Composable
fun AccountPasswordChangeDestination(
    presenter: AccountPasswordChangePresenter,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so a
    // backgrounded screen does not recompose from new emissions.
    val state by presenter.passwordChangeState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Remembered per context so the wrapper walk runs only when the context changes, not on every
    // recomposition. The result is null when no activity is found in the chain.
    val hostActivity = remember(context) { context.findHostActivity() }

    // The Unit key runs load once each time this destination enters composition, including again
    // after an activity recreation rebuilds the composition.
    LaunchedEffect(Unit) {
        presenter.load()
    }
    DisposableEffect(Unit) {
        onDispose {
            // With a null host, `null != true` is true, so abandonment is reported. During a
            // rotation isChangingConfigurations is true, so the presenter keeps its state for the
            // recreated screen.
            if (hostActivity?.isChangingConfigurations != true) {
                presenter.onSurfaceAbandoned()
            }
        }
    }

    // The message is resolved here because stringResource is composable and cannot be called
    // inside the effect's coroutine.
    val toast = LocalVelvitixToast.current
    val successMessage = stringResource(R.string.account_change_password_success)
    // Keyed on the success id, so each distinct success fires exactly once. When consumeSuccess
    // later clears success to null, the effect restarts and returns at the elvis check. The
    // success is consumed before onBack, so a recreated screen does not replay the toast.
    LaunchedEffect(state.success?.id) {
        val success = state.success ?: return@LaunchedEffect
        toast.show(successMessage, VelvitixToastStyle.SUCCESS)
        presenter.consumeSuccess(success.id)
        onBack()
    }

    // The empty handler swallows system back while a request is in flight. When isWorking is false
    // the handler is disabled, and back falls through to the next handler.
    BackHandler(enabled = state.isWorking) {}
    AccountRootSurface(modifier = modifier.testTag("account-change-password-screen")) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The top-bar back button is disabled under the same isWorking condition as the system
            // back handler above, so neither route can leave mid-request.
            AccountTopBar(
                title = stringResource(R.string.account_change_password_title),
                onBack = onBack,
                backEnabled = !state.isWorking,
            )
            PasswordChangeContent(state, presenter)
        }
    }
}

/**
 * Lays out the current-password card, the new-password card with its requirements panel, the
 * feedback line, the submit button and the email note. Every value is read from state, and every
 * action is a presenter call.
 */
@Composable
private fun PasswordChangeContent(
    state: AccountPasswordChangeUiState,
    presenter: AccountPasswordChangePresenter,
) {
    // The three requesters let IME Next move focus from the current field to the new field, then
    // to the confirmation field.
    val currentFocus = remember { FocusRequester() }
    val newFocus = remember { FocusRequester() }
    val confirmationFocus = remember { FocusRequester() }
    // Puts focus on the current-password field on first composition.
    LaunchedEffect(Unit) { currentFocus.requestFocus() }
    // Keyed on the flag, so focus returns to the current field each time the flag turns true.
    // Turning false does nothing.
    LaunchedEffect(state.isCurrentPasswordRejected) {
        if (state.isCurrentPasswordRejected) {
            currentFocus.requestFocus()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = PASSWORD_CHANGE_MAX_WIDTH)
                .fillMaxWidth()
                .padding(
                    horizontal = VelvitixSpacing.large,
                    vertical = VelvitixSpacing.xxLarge,
                ),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xxxLarge),
            horizontalAlignment = Alignment.Start,
        ) {
            AccountAuthHero(
                iconRes = R.drawable.ic_lock_rotation,
                tint = MaterialTheme.colorScheme.primary,
                title = stringResource(R.string.account_change_password_title),
                subtitle = stringResource(R.string.account_change_password_subtitle),
            )

            Column(
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                horizontalAlignment = Alignment.Start,
            ) {
                // remember(presenter) keeps one callback instance per presenter, so the field does
                // not get a fresh function reference on each recomposition.
                AccountCardSurface {
                    AccountPasswordCredentialField(
                        value = state.currentPassword,
                        onValueChange = remember(presenter) { presenter::onCurrentPasswordChanged },
                        label = stringResource(R.string.account_change_password_current_label),
                        enabled = !state.isWorking,
                        inputTestTag = "account-change-password-current-field",
                        visibilityTestTag = "account-change-password-current-visibility-toggle",
                        modifier = Modifier.focusRequester(currentFocus),
                        imeAction = ImeAction.Next,
                        keyboardActions = KeyboardActions(onNext = { newFocus.requestFocus() }),
                    )
                }
                // Shown only while the presenter marks the current password as rejected, and the
                // focus effect above pairs with it.
                if (state.isCurrentPasswordRejected) {
                    CurrentPasswordProblem()
                }
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                horizontalAlignment = Alignment.Start,
            ) {
                AccountCardSurface {
                    AccountPasswordCredentialField(
                        value = state.newPassword,
                        onValueChange = remember(presenter) { presenter::onNewPasswordChanged },
                        label = stringResource(R.string.account_change_password_new_label),
                        enabled = !state.isWorking,
                        inputTestTag = "account-change-password-new-field",
                        visibilityTestTag = "account-change-password-new-visibility-toggle",
                        modifier = Modifier.focusRequester(newFocus),
                        supportsSecureScreen = true,
                        imeAction = ImeAction.Next,
                        keyboardActions = KeyboardActions(onNext = { confirmationFocus.requestFocus() }),
                    )
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
                        color = MaterialTheme.colorScheme.outlineVariant,
                    )
                    // The last field uses Go. submitKeyboardActions receives canSubmit, so the
                    // keyboard path is gated by the same flag as the button.
                    AccountPasswordCredentialField(
                        value = state.newPasswordConfirmation,
                        onValueChange = remember(presenter) { presenter::onNewPasswordConfirmationChanged },
                        label = stringResource(R.string.account_change_password_confirmation_label),
                        enabled = !state.isWorking,
                        inputTestTag = "account-change-password-confirmation-field",
                        visibilityTestTag = "account-change-password-confirmation-visibility-toggle",
                        modifier = Modifier.focusRequester(confirmationFocus),
                        supportsSecureScreen = true,
                        imeAction = ImeAction.Go,
                        keyboardActions = submitKeyboardActions(
                            state.canSubmit,
                            onSubmit = presenter::changePassword,
                        ),
                    )
                }
                // The panel is fed the live new password and confirmation text plus the
                // presenter's rejected requirements. screenProblem is non-null only when the new
                // password repeats the current one.
                AccountPasswordRequirementsPanel(
                    password = state.newPassword,
                    confirmation = state.newPasswordConfirmation,
                    rejectedRequirements = state.rejectedRequirements,
                    screenProblem = if (state.repeatsCurrentPassword) {
                        stringResource(R.string.account_change_password_problem_repeats_current)
                    } else {
                        null
                    },
                )
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                horizontalAlignment = Alignment.Start,
            ) {
                // The polite live region lets screen readers announce changed feedback without
                // interrupting current speech. Nothing is drawn when feedback is null.
                state.feedback?.let { feedback ->
                    AccountFeedbackLabel(
                        text = accountPasswordChangeMessageText(feedback.message),
                        style = feedback.style,
                        modifier = Modifier
                            .semantics { liveRegion = LiveRegionMode.Polite }
                            .testTag("account-change-password-feedback"),
                    )
                }
                // While retryRemainingSeconds is above zero, the label shows a countdown; for
                // example, 30 is formatted through accountRetryDelayText into the countdown
                // string. Zero or below shows the plain submit label. The button's enabled state
                // comes separately from canSubmit.
                AccountPrimaryButton(
                    text = if (state.retryRemainingSeconds > 0) {
                        stringResource(
                            R.string.account_change_password_retry_countdown,
                            accountRetryDelayText(state.retryRemainingSeconds),
                        )
                    } else {
                        stringResource(R.string.account_change_password_submit)
                    },
                    workingText = stringResource(R.string.account_change_password_submitting),
                    isWorking = state.isWorking,
                    enabled = state.canSubmit,
                    onClick = presenter::changePassword,
                    testTag = "account-change-password-submit",
                )
                // The note needs the email as a format argument, so it is omitted entirely when
                // the email is empty.
                if (state.email.isNotEmpty()) {
                    Text(
                        text = stringResource(R.string.account_change_password_note, state.email),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("account-change-password-note"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Warning row shown under the current-password card. It is a polite live region, so screen readers
 * announce it when it appears.
 */
@Composable
private fun CurrentPasswordProblem() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VelvitixSpacing.xSmall)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .testTag("account-change-password-current-problem"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // contentDescription is null because the adjacent text already carries the meaning, and
        // the icon is decorative for accessibility services.
        Icon(
            painter = painterResource(R.drawable.ic_warning),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.velvitixStatusColors.warning.accent,
        )
        Text(
            text = stringResource(R.string.account_change_password_error_current),
            modifier = Modifier.padding(start = VelvitixSpacing.small),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Maps each presenter message to a localized string. It is a `when` expression with no else
 * branch, so a new message case will not compile until it gets a branch here.
 */
@Composable
private fun accountPasswordChangeMessageText(message: AccountPasswordChangeMessage): String =
    when (message) {
        is AccountPasswordChangeMessage.PasswordPolicy -> if (message.hasHighlight) {
            stringResource(R.string.account_error_password_policy_highlighted)
        } else {
            stringResource(
                R.string.account_error_password_policy_generic,
                AccountPasswordPolicy.MINIMUM_LENGTH,
                AccountPasswordPolicy.MAXIMUM_LENGTH,
            )
        }
        // The object cases below are matched by equality rather than `is`, because they carry no
        // data. Each maps directly to its own string resource.
        AccountPasswordChangeMessage.PasswordTooCommon -> stringResource(
            R.string.account_change_password_error_too_common,
        )
        is AccountPasswordChangeMessage.RateLimited -> stringResource(
            R.string.account_change_password_error_rate_limited,
            accountRetryDelayText(message.retryAfterSeconds),
        )
        is AccountPasswordChangeMessage.NotDelivered -> stringResource(
            R.string.account_change_password_error_not_delivered,
            accountTransportFailureText(message.kind),
        )
        AccountPasswordChangeMessage.SessionEnded -> stringResource(
            R.string.account_change_password_error_session_ended,
        )
        // The current-password length message takes no bounds, unlike the new-password length
        // message below, which formats in the policy's minimum and maximum.
        AccountPasswordChangeMessage.CurrentPasswordLength -> stringResource(
            R.string.account_change_password_error_current_length,
        )
        AccountPasswordChangeMessage.NewPasswordLength -> stringResource(
            R.string.account_change_password_error_new_length,
            AccountPasswordPolicy.MINIMUM_LENGTH,
            AccountPasswordPolicy.MAXIMUM_LENGTH,
        )
        AccountPasswordChangeMessage.RequestRejected -> stringResource(
            R.string.account_change_password_error_request,
        )
        AccountPasswordChangeMessage.SessionChanged -> stringResource(
            R.string.account_change_password_error_session_changed,
        )
        AccountPasswordChangeMessage.VaultUnavailable -> stringResource(
            R.string.account_change_password_error_vault,
        )
        AccountPasswordChangeMessage.UnknownOutcome -> stringResource(
            R.string.account_change_password_error_unknown,
        )
    }
