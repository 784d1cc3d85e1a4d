/*
 * Renders the signed-out account screens, all driven by one AccountAccessPresenter. The root
 * composable collects the presenter's accessState, triggers load and picks a panel. The recovery
 * form takes over whenever it is visible; otherwise the AccountScreen variant decides. Every panel
 * reads the shared AccountAccessUiState and sends each edit and action back to a presenter method,
 * so the presenter owns all state and transitions while the panels keep none. Fields disable while
 * the state reports work in progress, and each keyboard Go action is guarded by the same condition
 * as the matching button, via submitKeyboardActions.
 */
package app.velvitix.feature.account.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.core.auth.session.AuthRequiresLoginReason
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.backup.ui.BackupExportPresenter
import app.velvitix.feature.backup.ui.LockedStateBackupExportButton
import app.velvitix.feature.settings.platform.AboutExternalLink
import app.velvitix.feature.settings.platform.AboutExternalLinkLauncher

/**
 * Caps the form width on wide screens; narrower screens use their full width.
 */
private val ACCOUNT_ACCESS_MAX_WIDTH = 560.dp

/**
 * The signed-out surface of the account gate: email entry, sign-in, registration (start, code,
 * password) and the password recovery form. Secrets typed here are dropped when the surface is
 * left for good.
 */
@Composable
internal fun AccountAccessLockedDestination(
    presenter: AccountAccessPresenter,
    externalLinkLauncher: AboutExternalLinkLauncher,
    modifier: Modifier = Modifier,
    exportPresenter: BackupExportPresenter? = null,
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by presenter.accessState.collectAsStateWithLifecycle()
    val activity = LocalContext.current.findAccountActivity()
    // Keyed on presenter, so load runs once per presenter instance, not on every recomposition.
    LaunchedEffect(presenter) { presenter.load() }
    // Keyed on both presenter and activity, so a different activity disposes the old effect and
    // starts a new one. What happens on disposal is decided by LockedDestinationDisposeEffect.
    DisposableEffect(presenter, activity) { LockedDestinationDisposeEffect(activity, presenter) }

    AccountRootSurface(modifier = modifier.testTag("account-access-locked")) {
        // Modifier order matters here. Insets and IME padding shrink the area first, the scroll
        // then lets the form move above the keyboard, and the padding is inside the scroll so it
        // scrolls with the content. Center arrangement applies only when the content fits.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.xxLarge),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // widthIn comes before fillMaxWidth, so the column fills the width up to 560dp and no
            // further.
            Column(
                modifier = Modifier
                    .widthIn(max = ACCOUNT_ACCESS_MAX_WIDTH)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xxLarge),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // While recovery is visible, state.screen is not consulted at all.
                if (state.recovery.isVisible) {
                    PasswordRecoveryPanel(state.recovery, presenter)
                } else {
                    when (val screen = state.screen) {
                        // Loading and Authenticated both show the checking spinner; this
                        // destination has no signed-in content of its own.
                        AccountScreen.Loading,
                        is AccountScreen.Authenticated,
                        -> AccountProgress(stringResource(R.string.account_gate_checking))
                        AccountScreen.Unavailable -> AccountSessionUnavailableContent(
                            state = state,
                            onRetry = presenter::retryUnavailableSession,
                        )
                        // Each remaining screen variant passes its own fields, such as mode or
                        // email, alongside the shared state.
                        AccountScreen.EmailEntry -> EmailEntryPanel(state, presenter, externalLinkLauncher)
                        is AccountScreen.SignIn -> SignInPanel(screen.mode, state, presenter, exportPresenter)
                        is AccountScreen.RegistrationStart -> RegistrationStartPanel(screen.email, state, presenter)
                        is AccountScreen.RegistrationCode -> RegistrationCodePanel(screen.email, state, presenter)
                        is AccountScreen.PasswordSetup -> PasswordSetupPanel(screen.email, state, presenter, externalLinkLauncher)
                    }
                }
            }
        }
    }
}

@Composable
private fun AccessFeedback(state: AccountAccessUiState) {
    // Nothing is drawn when feedback is null.
    state.feedback?.let { feedback ->
        AccountFeedbackLabel(feedback, Modifier.testTag("account-feedback"))
    }
}

@Composable
private fun EmailEntryPanel(
    state: AccountAccessUiState,
    presenter: AccountAccessPresenter,
    externalLinkLauncher: AboutExternalLinkLauncher,
) {
    // The hero uses fixed email-step texts and icon.
    AccountAuthHero(
        iconRes = R.drawable.ic_person,
        tint = MaterialTheme.colorScheme.primary,
        title = stringResource(R.string.account_email_title),
        subtitle = stringResource(R.string.account_email_subtitle),
    )
    AccountCardSurface {
        // Go on the keyboard submits only when canContinueWithEmail is true, the same rule that
        // enables the button.
        AccountCardTextField(
            value = state.email,
            onValueChange = presenter::onEmailChanged,
            label = stringResource(R.string.account_email_label),
            enabled = !state.isWorking,
            testTag = "account-email-field",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Go),
            keyboardActions = submitKeyboardActions(state.canContinueWithEmail, presenter::continueWithEmail),
        )
    }
    AccessFeedback(state)
    // enabled comes only from canContinueWithEmail; isWorking just switches the label to
    // workingText.
    AccountPrimaryButton(
        text = stringResource(R.string.account_email_continue),
        workingText = stringResource(R.string.account_email_checking),
        isWorking = state.isWorking,
        enabled = state.canContinueWithEmail,
        onClick = presenter::continueWithEmail,
        testTag = "account-email-continue",
    )
    // The policy agreement appears below the continue button on this step and on the final
    // registration step.
    PolicyAgreement(externalLinkLauncher)
    AccountAuthFootnote(R.drawable.ic_wifi_off, stringResource(R.string.account_offline_footnote))
}

@Composable
private fun SignInPanel(
    mode: AccountSignInMode,
    state: AccountAccessUiState,
    presenter: AccountAccessPresenter,
    exportPresenter: BackupExportPresenter?,
) {
    // Titles depend on how sign-in was reached; see signInTexts.
    val (title, subtitle) = signInTexts(mode)
    // The alert icon appears only on a bound installation that has to log in again.
    AccountAuthHero(
        iconRes = if (mode is AccountSignInMode.BoundInstallation && mode.requiresLogin) {
            R.drawable.ic_person_alert_circle
        } else {
            R.drawable.ic_person
        },
        tint = MaterialTheme.colorScheme.primary,
        title = title,
        subtitle = subtitle,
    )
    // After the email check the address is fixed and can only be changed by going back; on a
    // bound installation it is typed here.
    if (mode is AccountSignInMode.AfterEmailCheck) {
        // Changing the address goes back to email entry through the presenter.
        AccountAuthAddressCard(
            email = state.email,
            isWorking = state.isWorking,
            onChangeAddress = presenter::returnToEmailEntry,
        )
    }
    AccountCardSurface {
        if (mode is AccountSignInMode.BoundInstallation) {
            // Next moves focus on to the password field instead of submitting.
            AccountCardTextField(
                value = state.email,
                onValueChange = presenter::onEmailChanged,
                label = stringResource(R.string.account_email_label),
                enabled = !state.isWorking,
                testTag = "account-email-field",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
            )
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
        // Go on the password field submits only when canSignIn is true, matching the button.
        AccountPasswordCredentialField(
            value = state.password,
            onValueChange = presenter::onPasswordChanged,
            label = stringResource(R.string.account_password_label),
            enabled = !state.isWorking,
            inputTestTag = "account-password-field",
            visibilityTestTag = "account-password-visibility-toggle",
            imeAction = ImeAction.Go,
            keyboardActions = submitKeyboardActions(state.canSignIn, presenter::signIn),
        )
    }
    AccessFeedback(state)
    AccountPrimaryButton(
        text = stringResource(R.string.account_submit_sign_in),
        workingText = stringResource(R.string.account_submitting_sign_in),
        isWorking = state.isWorking,
        enabled = state.canSignIn,
        onClick = presenter::signIn,
        testTag = "account-sign-in-submit",
    )
    // The recovery link is disabled while a sign-in request is running.
    TextButton(
        onClick = presenter::openPasswordRecovery,
        enabled = !state.isWorking,
        modifier = Modifier.testTag("account-forgot-password"),
    ) {
        Text(text = stringResource(R.string.account_forgot_password), style = MaterialTheme.typography.bodySmall)
    }
    // The backup export appears only on a bound installation and only when an export presenter was
    // supplied.
    if (mode is AccountSignInMode.BoundInstallation && exportPresenter != null) {
        Text(
            text = stringResource(R.string.account_sign_in_export_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        LockedStateBackupExportButton(presenter = exportPresenter)
    }
    AccountAuthFootnote(R.drawable.ic_wifi_off, stringResource(R.string.account_offline_footnote))
}

@Composable
private fun signInTexts(mode: AccountSignInMode): Pair<String, String> = when {
    mode is AccountSignInMode.AfterEmailCheck ->
        stringResource(R.string.account_welcome_sign_in_title) to
            stringResource(R.string.account_sign_in_after_check_subtitle)
    mode is AccountSignInMode.BoundInstallation && !mode.requiresLogin ->
        stringResource(R.string.account_welcome_sign_in_title) to
            stringResource(R.string.account_welcome_sign_in_bound_subtitle)
    else -> when ((mode as AccountSignInMode.BoundInstallation).reason) {
        AuthRequiresLoginReason.SESSIONS_REVOKED ->
            stringResource(R.string.account_sessions_revoked_title) to
                stringResource(R.string.account_sessions_revoked_subtitle)
        AuthRequiresLoginReason.INACTIVITY_EXPIRED ->
            stringResource(R.string.account_inactivity_expired_title) to
                stringResource(R.string.account_inactivity_expired_subtitle)
        AuthRequiresLoginReason.SERVER_REJECTED_SESSION ->
            stringResource(R.string.account_requires_login_title) to
                stringResource(R.string.account_server_rejected_session_subtitle)
        null ->
            stringResource(R.string.account_requires_login_title) to
                stringResource(R.string.account_requires_login_subtitle)
    }
}

@Composable
private fun RegistrationStartPanel(
    email: String,
    state: AccountAccessUiState,
    presenter: AccountAccessPresenter,
) {
    // Registration is shown as steps 1 to 3 across this panel, the code panel and the password
    // panel.
    AccountRegistrationStepHeader(step = 1)
    AccountAuthHero(
        iconRes = R.drawable.ic_email,
        tint = MaterialTheme.colorScheme.primary,
        title = stringResource(R.string.account_registration_start_title),
        subtitle = stringResource(R.string.account_registration_start_subtitle),
    )
    // At this step the address is changed by returning to email entry.
    AccountAuthAddressCard(
        email = email,
        isWorking = state.isWorking,
        onChangeAddress = presenter::returnToEmailEntry,
    )
    AccessFeedback(state)
    // The button is always enabled because the address is already fixed; isWorking only changes
    // its label.
    AccountPrimaryButton(
        text = stringResource(R.string.account_email_continue),
        workingText = stringResource(R.string.account_registration_start_submitting),
        isWorking = state.isWorking,
        enabled = true,
        onClick = presenter::startRegistration,
        testTag = "account-registration-start-submit",
    )
    AccountAuthFootnote(R.drawable.ic_email, stringResource(R.string.account_registration_start_footnote))
}

@Composable
private fun RegistrationCodePanel(
    email: String,
    state: AccountAccessUiState,
    presenter: AccountAccessPresenter,
) {
    AccountRegistrationStepHeader(step = 2)
    AccountAuthHero(
        iconRes = R.drawable.ic_email,
        tint = MaterialTheme.colorScheme.primary,
        title = stringResource(R.string.account_code_title),
        subtitle = stringResource(R.string.account_code_subtitle),
    )
    // Unlike step 1, changing the address here goes through changeRegistrationAddress.
    AccountAuthAddressCard(
        email = email,
        isWorking = state.isWorking,
        onChangeAddress = presenter::changeRegistrationAddress,
    )
    AccountCardSurface {
        // The NumberPassword keyboard type asks for a numeric keypad.
        AccountCardTextField(
            value = state.registrationCode,
            onValueChange = presenter::onRegistrationCodeChanged,
            label = stringResource(R.string.account_code_field_label),
            enabled = !state.isWorking,
            testTag = "account-registration-code-field",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Go),
            keyboardActions = submitKeyboardActions(
                state.isRegistrationCodeComplete() && !state.isWorking,
                presenter::confirmRegistrationCode,
            ),
        )
    }
    AccessFeedback(state)
    AccountPrimaryButton(
        text = stringResource(R.string.account_code_submit),
        workingText = stringResource(R.string.account_code_submitting),
        isWorking = state.isWorking,
        enabled = state.isRegistrationCodeComplete(),
        onClick = presenter::confirmRegistrationCode,
        testTag = "account-registration-code-submit",
    )
    // Resend is allowed only when nothing is running and the countdown has reached zero. At 30
    // remaining seconds, the button is disabled and shows the countdown text with 30; at 0 it
    // shows the plain resend text.
    TextButton(
        onClick = presenter::resendRegistrationCode,
        enabled = !state.isWorking && state.resendRemainingSeconds <= 0,
        modifier = Modifier.testTag("account-registration-code-resend"),
    ) {
        Text(
            text = if (state.resendRemainingSeconds > 0) {
                stringResource(R.string.account_code_resend_countdown, state.resendRemainingSeconds)
            } else {
                stringResource(R.string.account_code_resend)
            },
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    AccountAuthFootnote(R.drawable.ic_clock, stringResource(R.string.account_code_footnote))
}

@Composable
private fun PasswordSetupPanel(
    email: String,
    state: AccountAccessUiState,
    presenter: AccountAccessPresenter,
    externalLinkLauncher: AboutExternalLinkLauncher,
) {
    AccountRegistrationStepHeader(step = 3)
    AccountAuthHero(
        iconRes = R.drawable.ic_shield_lock,
        tint = MaterialTheme.colorScheme.primary,
        title = stringResource(R.string.account_password_setup_title),
        subtitle = stringResource(R.string.account_password_setup_subtitle),
    )
    // No change-address action is passed, so the address cannot be changed at this step.
    AccountAuthAddressCard(email = email, isWorking = state.isWorking)
    AccountCardSurface {
        // Both new-password fields pass supportsSecureScreen, which the sign-in password field
        // does not.
        AccountPasswordCredentialField(
            value = state.newPassword,
            onValueChange = presenter::onNewPasswordChanged,
            label = stringResource(R.string.account_new_password_label),
            enabled = !state.isWorking,
            inputTestTag = "account-new-password-field",
            visibilityTestTag = "account-new-password-visibility-toggle",
            supportsSecureScreen = true,
            imeAction = ImeAction.Next,
        )
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
            color = MaterialTheme.colorScheme.outlineVariant,
        )
        // Go submits only when registration can complete and no request is running; the button
        // checks canCompleteRegistration alone.
        AccountPasswordCredentialField(
            value = state.newPasswordConfirmation,
            onValueChange = presenter::onNewPasswordConfirmationChanged,
            label = stringResource(R.string.account_password_confirmation_label),
            enabled = !state.isWorking,
            inputTestTag = "account-new-password-confirmation-field",
            visibilityTestTag = "account-new-password-confirmation-visibility-toggle",
            supportsSecureScreen = true,
            imeAction = ImeAction.Go,
            keyboardActions = submitKeyboardActions(
                state.canCompleteRegistration && !state.isWorking,
                presenter::completeRegistration,
            ),
        )
    }
    // The panel gets the live password and confirmation together with the requirements the state
    // marks as rejected.
    AccountPasswordRequirementsPanel(
        password = state.newPassword,
        confirmation = state.newPasswordConfirmation,
        rejectedRequirements = state.rejectedPasswordRequirements,
    )
    AccessFeedback(state)
    AccountPrimaryButton(
        text = stringResource(R.string.account_submit_register),
        workingText = stringResource(R.string.account_password_setup_submitting),
        isWorking = state.isWorking,
        enabled = state.canCompleteRegistration,
        onClick = presenter::completeRegistration,
        testTag = "account-registration-complete-submit",
    )
    PolicyAgreement(externalLinkLauncher)
}

@Composable
private fun PasswordRecoveryPanel(
    recovery: AccountRecoveryUiState,
    presenter: AccountAccessPresenter,
) {
    // Once a reset has been requested, the hero switches to success texts and the form below is
    // hidden.
    AccountAuthHero(
        iconRes = if (recovery.didRequestReset) R.drawable.ic_check_circle else R.drawable.ic_lock_rotation,
        tint = MaterialTheme.colorScheme.primary,
        title = stringResource(
            if (recovery.didRequestReset) R.string.account_recovery_success_title else R.string.account_recovery_title,
        ),
        subtitle = stringResource(
            if (recovery.didRequestReset) R.string.account_recovery_success_subtitle else R.string.account_recovery_subtitle,
        ),
    )
    if (!recovery.didRequestReset) {
        // The check runs on the trimmed address, so an all-space entry cannot be submitted, and
        // the length limit applies after trimming. The field itself still shows the raw text.
        val email = recovery.email.trim()
        val canSubmit = email.isNotEmpty() && email.length <= AccountAccessUiState.MAXIMUM_EMAIL_LENGTH
        AccountCardSurface {
            AccountCardTextField(
                value = recovery.email,
                onValueChange = presenter::onRecoveryEmailChanged,
                label = stringResource(R.string.account_email_label),
                enabled = !recovery.isWorking,
                testTag = "account-recovery-email-field",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Go),
                keyboardActions = submitKeyboardActions(canSubmit, presenter::submitPasswordRecovery),
            )
        }
        // Only the recovery error is shown here; the general feedback label is not used in this
        // panel.
        recovery.errorMessage?.let { message ->
            AccountFeedbackLabel(
                text = accountRecoveryMessageText(message),
                style = AccountFeedbackStyle.ERROR,
                modifier = Modifier.testTag("account-recovery-feedback"),
            )
        }
        // enabled ignores isWorking; the flag only switches the button's label.
        AccountPrimaryButton(
            text = stringResource(R.string.account_recovery_submit),
            workingText = stringResource(R.string.account_recovery_submitting),
            isWorking = recovery.isWorking,
            enabled = canSubmit,
            onClick = presenter::submitPasswordRecovery,
            testTag = "account-recovery-submit",
        )
    }
    // The back button is always enabled, even while a recovery request is running.
    TextButton(
        onClick = presenter::closePasswordRecovery,
        modifier = Modifier.testTag("account-recovery-back"),
    ) {
        Text(text = stringResource(R.string.account_recovery_back), style = MaterialTheme.typography.bodyLarge)
    }
    AccountAuthFootnote(R.drawable.ic_shield_lock, stringResource(R.string.account_recovery_footnote))
}

/** The agreement line; its link part opens the privacy policy outside the app. */
@Composable
private fun PolicyAgreement(externalLinkLauncher: AboutExternalLinkLauncher) {
    // The sentence and its link are separate views stacked in one column; only the link button
    // opens the privacy page.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = stringResource(R.string.account_policy_agreement),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        TextButton(
            onClick = { externalLinkLauncher.launch(AboutExternalLink.PRIVACY) },
            modifier = Modifier.testTag("account-policy-link"),
        ) {
            Text(text = stringResource(R.string.account_policy_agreement_link_part), style = MaterialTheme.typography.bodySmall)
        }
    }
}
