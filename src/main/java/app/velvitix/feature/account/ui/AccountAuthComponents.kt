/*
 * Provides the shared Compose pieces for the account sign-in, registration and recovery screens:
 * resolvers that turn AccountUiMessage values into localized text, header and footnote blocks,
 * severity chips, a primary button with a working state, a registration step track, and password
 * entry with a live policy panel. Message text flows one way: a message goes through
 * accountMessageText or accountRecoveryMessageText, which call accountRetryDelayText for the
 * delayed cases, and AccountFeedbackLabel draws the result with an icon and tint chosen from the
 * style. The password panel evaluates the password once per value through AccountPasswordPolicy
 * and hands that one evaluation to both the checklist and the problem line, so they agree. The
 * password field keeps its own show/hide state and, when asked, sets FLAG_SECURE on the Activity
 * found by walking the Context wrappers, clearing it when the effect leaves composition.
 */
package app.velvitix.feature.account.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.auth.password.AccountPasswordPolicy
import app.velvitix.core.auth.password.AccountPasswordStrength
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.velvitixStatusColors

/**
 * Number of segments in the registration track. Steps are compared 1-based against index + 1, so
 * steps 1 to 3 fill that many segments; a step outside that range draws no wide segment, with 0
 * filling none and 4 filling all.
 */
private const val REGISTRATION_STEP_COUNT = 3

/** Localized wording for the server-provided retry delay. */
@Composable
fun accountRetryDelayText(seconds: Int): String {
    // AccountRetryDelay splits the raw seconds into a unit and a value. The value is passed twice
    // to pluralStringResource: once as the quantity that picks the plural form, and once as the
    // format argument shown in the text.
    val delay = AccountRetryDelay.of(seconds)
    // The when is used as an expression and has no else branch, so it must cover every unit.
    // Adding a unit stops compilation here until a plural resource is chosen for it.
    val resource = when (delay.unit) {
        AccountRetryDelay.Unit.SECONDS -> R.plurals.account_retry_delay_seconds
        AccountRetryDelay.Unit.MINUTES -> R.plurals.account_retry_delay_minutes
        AccountRetryDelay.Unit.HOURS -> R.plurals.account_retry_delay_hours
        AccountRetryDelay.Unit.DAYS -> R.plurals.account_retry_delay_days
    }
    return pluralStringResource(resource, delay.value, delay.value)
}

/** Single resolver, the only place that turns a [AccountUiMessage] into text. */
@Composable
fun accountMessageText(message: AccountUiMessage): String =
    when (message) {
        // No else branch, so every AccountUiMessage case must be listed. A new message type fails
        // to compile until it gets a string here, which keeps this the only mapping for the main
        // flows.
        AccountUiMessage.SignedIn -> stringResource(R.string.account_feedback_signed_in)
        AccountUiMessage.Registered -> stringResource(R.string.account_feedback_registered)
        AccountUiMessage.EmailTaken -> stringResource(R.string.account_feedback_email_taken)
            AccountUiMessage.RegistrationUnavailableForBoundInstallation ->
                stringResource(R.string.account_feedback_bound_installation)
        AccountUiMessage.SetupStale -> stringResource(R.string.account_feedback_setup_stale)
        AccountUiMessage.Resent -> stringResource(R.string.account_feedback_resent)
        AccountUiMessage.LoggedOut -> stringResource(R.string.account_feedback_logged_out)
        AccountUiMessage.CheckEmail -> stringResource(R.string.account_error_check_email)
        AccountUiMessage.PasswordLength -> stringResource(R.string.account_error_password_length)
        AccountUiMessage.CodeFormat -> stringResource(R.string.account_error_code_format)
        AccountUiMessage.CheckInput -> stringResource(R.string.account_error_check_input)
        AccountUiMessage.InvalidCredentials -> stringResource(R.string.account_error_invalid_credentials)
            AccountUiMessage.LoginAfterRegister ->
                stringResource(R.string.account_error_login_after_register)
            AccountUiMessage.CodeInvalid -> stringResource(R.string.account_error_code_invalid)
            AccountUiMessage.CodeInvalidPersistent ->
                stringResource(R.string.account_error_code_invalid_persistent)
            is AccountUiMessage.PasswordPolicy ->
                if (message.hasHighlight) {
                    // With hasHighlight set, a fixed highlighted text is used. Otherwise the
                    // generic text is formatted with the policy's minimum and maximum lengths as
                    // its two arguments, so it follows the policy constants without resource
                    // edits.
                    stringResource(R.string.account_error_password_policy_highlighted)
                } else {
                    stringResource(
                        R.string.account_error_password_policy_generic,
                        AccountPasswordPolicy.MINIMUM_LENGTH,
                        AccountPasswordPolicy.MAXIMUM_LENGTH,
                    )
                }
            AccountUiMessage.PasswordTooCommon ->
                stringResource(R.string.account_error_password_too_common)
            AccountUiMessage.Idempotency -> stringResource(R.string.account_error_idempotency)
            AccountUiMessage.DeviceConflict -> stringResource(R.string.account_error_device_conflict)
            AccountUiMessage.DeviceConflictRegistration ->
                stringResource(R.string.account_error_device_conflict_registration)
            is AccountUiMessage.RateLimited ->
                stringResource(
                    R.string.account_error_rate_limited,
                    accountRetryDelayText(message.retryAfterSeconds),
                )
            is AccountUiMessage.EmailDeliveryUnavailable ->
                stringResource(
                    R.string.account_error_email_delivery,
                    accountRetryDelayText(message.retryAfterSeconds),
                )
            AccountUiMessage.Unauthorized -> stringResource(R.string.account_error_unauthorized)
            AccountUiMessage.TransportFailure -> stringResource(R.string.account_error_transport)
            AccountUiMessage.ValidationFailed -> stringResource(R.string.account_error_validation)
            AccountUiMessage.ServiceUnavailable ->
                stringResource(R.string.account_error_service_unavailable)
            AccountUiMessage.RequiresLogin -> stringResource(R.string.account_error_requires_login)
            AccountUiMessage.AlreadyAuthenticated ->
                stringResource(R.string.account_error_already_authenticated)
            AccountUiMessage.SessionChanged -> stringResource(R.string.account_error_session_changed)
            AccountUiMessage.RegistrationFailed ->
                stringResource(R.string.account_error_registration_failed)
            AccountUiMessage.VaultUnavailable -> stringResource(R.string.account_error_vault)
            AccountUiMessage.Generic -> stringResource(R.string.account_error_generic)
        }

/**
 * Recovery-flow resolver with a narrower mapping than accountMessageText. Only CheckEmail, the two
 * delayed cases, TransportFailure and ServiceUnavailable get specific text, and CheckEmail and
 * ServiceUnavailable use recovery wording. Every other message, for example InvalidCredentials,
 * falls to the generic recovery error through the else branch, so a new message type compiles and
 * shows that generic text here.
 */
@Composable
fun accountRecoveryMessageText(message: AccountUiMessage): String =
    when (message) {
        AccountUiMessage.CheckEmail -> stringResource(R.string.account_recovery_error_check_email)
        is AccountUiMessage.RateLimited ->
            stringResource(
                R.string.account_error_rate_limited,
                accountRetryDelayText(message.retryAfterSeconds),
            )
        is AccountUiMessage.EmailDeliveryUnavailable ->
            stringResource(
                R.string.account_error_email_delivery,
                accountRetryDelayText(message.retryAfterSeconds),
            )
        AccountUiMessage.TransportFailure -> stringResource(R.string.account_error_transport)
        AccountUiMessage.ServiceUnavailable ->
            stringResource(R.string.account_recovery_error_service)
        else -> stringResource(R.string.account_recovery_error_generic)
    }

/**
 * Centred header made of a tinted icon tile, a bold title and a muted subtitle. The icon has no
 * content description, so screen readers get only the two texts.
 */
@Composable
fun AccountAuthHero(
    @DrawableRes iconRes: Int,
    tint: Color,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The tile background is the caller's tint at 12% alpha, while the icon uses the full
        // tint, so one color drives both layers.
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = tint.copy(alpha = 0.12f),
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.padding(VelvitixSpacing.large).size(36.dp),
                tint = tint,
            )
        }
        Text(
            text = title,
            style = MaterialTheme.typography.displayLarge,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * One-line centred note with a small muted icon. The background is applied before the padding in
 * the modifier chain, so the padded area is painted with the theme background color too.
 */
@Composable
fun AccountAuthFootnote(
    @DrawableRes iconRes: Int,
    text: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.small),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = VelvitixSpacing.small),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/** Severity accent backed by the semantic status token that owns it. */
@Composable
fun accountFeedbackTint(style: AccountFeedbackStyle): Color =
    when (style) {
        // Success and warning use the app's status color tokens, while error uses the Material
        // error color. The when is exhaustive, so a new style must choose a color here and in the
        // icon mapping of AccountFeedbackLabel.
        AccountFeedbackStyle.SUCCESS -> MaterialTheme.velvitixStatusColors.success.accent
        AccountFeedbackStyle.WARNING -> MaterialTheme.velvitixStatusColors.warning.accent
        AccountFeedbackStyle.ERROR -> MaterialTheme.colorScheme.error
    }

/** A severity chip that owns icon and tint. */
@Composable
fun AccountFeedbackLabel(
    feedback: AccountFeedback,
    modifier: Modifier = Modifier,
    messageText: @Composable (AccountUiMessage) -> String = { accountMessageText(it) },
) {
    // Resolves the message with the supplied resolver, then delegates to the text overload.
    // Passing accountRecoveryMessageText lets the recovery screens reuse the chip with their own
    // wording, while style still comes from the feedback.
    AccountFeedbackLabel(
        text = messageText(feedback.message),
        style = feedback.style,
        modifier = modifier,
    )
}

@Composable
fun AccountFeedbackLabel(
    text: String,
    style: AccountFeedbackStyle,
    modifier: Modifier = Modifier,
) {
    // Icon and tint are both picked from the same style value, so a chip cannot pair a success
    // icon with an error color.
    val icon = when (style) {
        AccountFeedbackStyle.SUCCESS -> R.drawable.ic_check_circle
        AccountFeedbackStyle.WARNING -> R.drawable.ic_warning
        AccountFeedbackStyle.ERROR -> R.drawable.ic_close_circle
    }
    val tint = accountFeedbackTint(style)
    // The chip uses the neutral surface color; only the icon is tinted, so the severity color
    // never sits behind the text.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(VelvitixSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so the severity reaches accessibility services
            // only through the wording of the text.
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = tint,
            )
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .padding(start = VelvitixSpacing.medium)
                    .fillMaxWidth(),
            )
        }
    }
}

/**
 * The primary action of the auth flow. While working, the button is disabled and
 * its label is replaced by a progress indicator next to the working text.
 */
@Composable
fun AccountPrimaryButton(
    text: String,
    workingText: String,
    isWorking: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    testTag: String? = null,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    contentColor: Color = MaterialTheme.colorScheme.onPrimary,
) {
    // The caller's contentColor feeds the label and is also reused for the spinner below, so both
    // stay the same color in either state.
    val colors = ButtonDefaults.buttonColors(
        containerColor = containerColor,
        contentColor = contentColor,
    )
    // The 48 dp minimum height matches the common touch-target size. The test tag is added only
    // when one is given; otherwise the modifier chain is left as it is.
    val sizedModifier = modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .let { if (testTag != null) it.testTag(testTag) else it }
    // A working button is disabled even if the caller still passes enabled = true. For example,
    // enabled = true with isWorking = true gives a disabled button showing the spinner; enabled =
    // true with isWorking = false is the only clickable case.
    Button(
        onClick = onClick,
        modifier = sizedModifier,
        enabled = enabled && !isWorking,
        colors = colors,
    ) {
        if (isWorking) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = contentColor,
                strokeWidth = 2.dp,
            )
            // The button content is laid out as a row, so the padded working text sits to the
            // right of the 18 dp spinner.
            Text(workingText, modifier = Modifier.padding(start = VelvitixSpacing.small))
        } else {
            Text(text)
        }
    }
}

/**
 * Step header of the registration flow: the drawn three-segment track is
 * mirrored by one merged accessible description that names the stage.
 */
@Composable
fun AccountRegistrationStepHeader(
    step: Int,
    modifier: Modifier = Modifier,
) {
    // Steps 1 and 2 name the address and code stages. Any other value, including 0 or 4, falls to
    // the password stage name, while the track and captions below use the raw step number.
    val stepName = stringResource(
        when (step) {
            1 -> R.string.account_registration_step_address
            2 -> R.string.account_registration_step_code
            else -> R.string.account_registration_step_password
        },
    )
    // Built from the same step number and stage name as the visible caption, but from a separate
    // resource. The column merges its descendants into one semantics node whose content
    // description is this text.
    val accessibilityText = stringResource(
        R.string.account_registration_step_accessibility,
        step,
        stepName,
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { contentDescription = accessibilityText }
            .testTag("account-registration-step-header"),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title is upper-cased in code with Kotlin's locale-independent uppercase(), not in
        // the resource.
        Text(
            text = stringResource(R.string.account_registration_flow_title).uppercase(),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary,
        )
        // The active stage is drawn wider than the others.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
        ) {
            // Example for step 2: index 0 is 10 dp and primary (1 <= 2), index 1 is 22 dp and
            // primary (2 == step), and index 2 is 10 dp and faded (3 > 2). Finished and current
            // stages are filled, and only the current one is wide.
            repeat(REGISTRATION_STEP_COUNT) { index ->
                Box(
                    modifier = Modifier
                        .size(
                            width = if (index + 1 == step) 22.dp else 10.dp,
                            height = 5.dp,
                        )
                        .background(
                            if (index + 1 <= step) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f)
                            },
                            RoundedCornerShape(3.dp),
                        ),
                )
            }
        }
        // The visible caption repeats the step and stage name that the merged accessible
        // description already carries.
        Text(
            text = stringResource(R.string.account_registration_step, step, stepName),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The account address as plain text, optionally with an action to change it
 * that is disabled while work is in progress.
 */
@Composable
fun AccountAuthAddressCard(
    email: String,
    isWorking: Boolean,
    modifier: Modifier = Modifier,
    onChangeAddress: (() -> Unit)? = null,
    testTag: String = "account-registration-email",
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The address text carries the testTag parameter, which defaults to the registration
            // tag. The change button always uses its own fixed tag.
            Text(
                text = email,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag(testTag),
            )
            // Without a callback the card is read-only text. With one, the button stays visible
            // but cannot be pressed while isWorking is true.
            if (onChangeAddress != null) {
                TextButton(
                    onClick = onChangeAddress,
                    enabled = !isWorking,
                    modifier = Modifier.testTag("account-change-address-button"),
                ) { Text(stringResource(R.string.account_change_address)) }
            }
        }
    }
}

/**
 * Shared password policy panel: strength indicator, requirement checklist and
 * the current password problem, all derived from the shared policy code.
 */
@Composable
fun AccountPasswordRequirementsPanel(
    password: String,
    confirmation: String,
    rejectedRequirements: Set<AccountPasswordPolicy.Requirement>,
    modifier: Modifier = Modifier,
    screenProblem: String? = null,
) {
    // Both values are keyed on the password only. They are recomputed when it changes and reused
    // when recomposition comes from changes to confirmation, rejectedRequirements or
    // screenProblem.
    val evaluation = remember(password) { AccountPasswordPolicy.evaluate(password) }
    val strength = remember(password) { AccountPasswordPolicy.strength(password) }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
    ) {
        // The strength bar is hidden for an empty password, while the checklist below is shown for
        // any value.
        if (password.isNotEmpty()) {
            AccountPasswordStrengthIndicator(strength)
        }
        // Rejected requirements passed in by the caller override the local evaluation in the
        // checklist, so a rule the local check passes can still show as rejected.
        AccountPasswordChecklist(
            evaluation = evaluation,
            rejectedRequirements = rejectedRequirements,
        )
        // Uses the same evaluation and rejected set as the checklist. When it returns null, no
        // problem row is drawn at all.
        accountPasswordProblem(
            evaluation = evaluation,
            rejectedRequirements = rejectedRequirements,
            password = password,
            confirmation = confirmation,
            screenProblem = screenProblem,
        )?.let { problem ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = VelvitixSpacing.xSmall)
                    .testTag("account-password-problem"),
                verticalAlignment = Alignment.Top,
            ) {
                // The problem icon uses the warning feedback tint, so it follows the same status
                // token as warning chips.
                Icon(
                    painter = painterResource(R.drawable.ic_warning),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = accountFeedbackTint(AccountFeedbackStyle.WARNING),
                )
                Text(
                    text = problem,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(start = VelvitixSpacing.small),
                )
            }
        }
    }
}

/** Strength accent: the weak bar uses the theme error color. */
@Composable
fun accountPasswordStrengthTint(strength: AccountPasswordStrength): Color =
    when (strength) {
        // Same color families as the feedback tint: weak maps to the error color, medium to the
        // warning accent, and strong to the success accent.
        AccountPasswordStrength.WEAK -> MaterialTheme.colorScheme.error
        AccountPasswordStrength.MEDIUM -> MaterialTheme.velvitixStatusColors.warning.accent
        AccountPasswordStrength.STRONG -> MaterialTheme.velvitixStatusColors.success.accent
    }

@Composable
private fun AccountPasswordStrengthIndicator(
    strength: AccountPasswordStrength,
    modifier: Modifier = Modifier,
) {
    // Example: MEDIUM fills indices 0 and 1 (index + 1 <= 2) with the strength tint and leaves
    // index 2 faded. WEAK fills only index 0, and STRONG fills all three.
    val filledSegments = when (strength) {
        AccountPasswordStrength.WEAK -> 1
        AccountPasswordStrength.MEDIUM -> 2
        AccountPasswordStrength.STRONG -> 3
    }
    val label = stringResource(
        when (strength) {
            AccountPasswordStrength.WEAK -> R.string.account_password_strength_weak
            AccountPasswordStrength.MEDIUM -> R.string.account_password_strength_medium
            AccountPasswordStrength.STRONG -> R.string.account_password_strength_strong
        },
    )
    val title = stringResource(R.string.account_password_strength_title)
    val tint = accountPasswordStrengthTint(strength)
    // The merged node exposes the fixed title as its content description and the strength label as
    // its state description, so the strength is announced as a state and not only shown by bar
    // color.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = VelvitixSpacing.xSmall)
            .semantics(mergeDescendants = true) {
                contentDescription = title
                stateDescription = label
            }
            .testTag("account-password-strength"),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
            verticalAlignment = Alignment.Top,
        ) {
            // Each segment takes weight 1f, so the three share the row width equally after the
            // spacing between them.
            repeat(3) { index ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(5.dp)
                        .background(
                            if (index + 1 <= filledSegments) tint
                            else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f),
                            RoundedCornerShape(3.dp),
                        ),
                )
            }
        }
        // The label is lower-cased with the locale-independent lowercase() so it reads inside the
        // sentence. The state description above uses it uncased.
        Text(
            text = stringResource(R.string.account_password_strength, label.lowercase()),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun AccountPasswordChecklist(
    evaluation: AccountPasswordPolicy.Evaluation,
    rejectedRequirements: Set<AccountPasswordPolicy.Requirement>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = VelvitixSpacing.xSmall),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
    ) {
        // Only the requirements in Requirement.checklist are drawn. ASCII_PRINTABLE must stay out
        // of that list, because the title lookup below throws for it.
        AccountPasswordPolicy.Requirement.checklist.forEach { requirement ->
            val rejected = requirement in rejectedRequirements
            // A rejected requirement never counts as satisfied, even when the local evaluation
            // passes it. The label, glyph and tint choices below all test rejected first, then
            // satisfied, then fall to the unmet state.
            val satisfied = evaluation.isSatisfied(requirement) && !rejected
            // The state is also exposed as the row's state description, not only by glyph color.
            val label = stringResource(
                when {
                    rejected -> R.string.account_password_requirement_rejected
                    satisfied -> R.string.account_password_requirement_satisfied
                    else -> R.string.account_password_requirement_unsatisfied
                },
            )
            // Each row's tag embeds the requirement's rawValue, so the tags differ per requirement
            // as long as the rawValues do.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) { stateDescription = label }
                    .testTag("account-password-requirement-${requirement.rawValue}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val glyph = when {
                    rejected -> R.drawable.ic_alert_circle
                    satisfied -> R.drawable.ic_check_circle_filled
                    else -> R.drawable.ic_circle
                }
                val glyphTint = when {
                    rejected -> MaterialTheme.colorScheme.error
                    satisfied -> MaterialTheme.velvitixStatusColors.success.accent
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
                Icon(
                    painter = painterResource(glyph),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = glyphTint,
                )
                // Text uses full contrast only when satisfied. Rejected and unmet rows share the
                // muted color and differ only by glyph, tint and state description.
                Text(
                    text = accountPasswordRequirementTitle(requirement),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (satisfied) {
                        MaterialTheme.colorScheme.onSurface
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    modifier = Modifier.padding(start = VelvitixSpacing.small),
                )
            }
        }
    }
}

@Composable
private fun accountPasswordRequirementTitle(
    requirement: AccountPasswordPolicy.Requirement,
): String =
    when (requirement) {
        // Formatted with both policy bounds, so the length text follows MINIMUM_LENGTH and
        // MAXIMUM_LENGTH.
        AccountPasswordPolicy.Requirement.LENGTH ->
            stringResource(
                R.string.account_password_requirement_length,
                AccountPasswordPolicy.MINIMUM_LENGTH,
                AccountPasswordPolicy.MAXIMUM_LENGTH,
            )
        AccountPasswordPolicy.Requirement.LOWERCASE ->
            stringResource(R.string.account_password_requirement_lowercase)
        AccountPasswordPolicy.Requirement.UPPERCASE ->
            stringResource(R.string.account_password_requirement_uppercase)
        AccountPasswordPolicy.Requirement.DIGIT ->
            stringResource(R.string.account_password_requirement_digit)
        AccountPasswordPolicy.Requirement.SPECIAL ->
            stringResource(R.string.account_password_requirement_special)
        AccountPasswordPolicy.Requirement.NO_EDGE_WHITESPACE ->
            stringResource(R.string.account_password_requirement_no_edge_whitespace)
        // ASCII_PRINTABLE has no checklist title. Reaching this branch throws
        // IllegalStateException through error(), so this requirement is reported only by
        // accountPasswordProblem.
        AccountPasswordPolicy.Requirement.ASCII_PRINTABLE ->
            error("asciiPrintable is rendered as the problem line, not as a checklist item")
    }

/**
 * The first unresolved password problem, checked in order: non-printable
 * characters, excessive length, the screen's own problem, then a confirmation
 * mismatch. Returns null when there is none.
 */
@Composable
private fun accountPasswordProblem(
    evaluation: AccountPasswordPolicy.Evaluation,
    rejectedRequirements: Set<AccountPasswordPolicy.Requirement>,
    password: String,
    confirmation: String,
    screenProblem: String?,
): String? {
    // Non-printable input counts as broken if either the local evaluation fails it or the caller's
    // rejected set contains it.
    val asciiBroken = !evaluation.isSatisfied(AccountPasswordPolicy.Requirement.ASCII_PRINTABLE) ||
        AccountPasswordPolicy.Requirement.ASCII_PRINTABLE in rejectedRequirements
    if (asciiBroken) {
        return stringResource(R.string.account_password_problem_ascii)
    }
    // Checked after the ASCII rule, so a long password that also has a non-printable character
    // shows only the ASCII problem.
    if (evaluation.tooLong) {
        return stringResource(R.string.account_password_problem_too_long, AccountPasswordPolicy.MAXIMUM_LENGTH)
    }
    // The screen's own problem outranks a confirmation mismatch. The return inside let exits the
    // whole function with that string.
    screenProblem?.let { return it }
    // An empty confirmation never reports a mismatch. For example, password abc with confirmation
    // ab gives the mismatch text, while an empty confirmation gives null.
    if (confirmation.isNotEmpty() && confirmation != password) {
        return stringResource(R.string.account_password_problem_mismatch)
    }
    return null
}

/** Full-screen background for the account surfaces that stand in for the app; content is centred. */
@Composable
fun AccountRootSurface(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Fills all available space with the theme background. Content runs in BoxScope, so a child
    // can override the centred alignment with align.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** A centred progress indicator with its text. */
@Composable
fun AccountProgress(text: String, modifier: Modifier = Modifier) {
    // The jumbo padding surrounds the whole column, so both the spinner and the text are inset
    // within the full width.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(VelvitixSpacing.jumbo),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No progress value is passed, so the indicator spins without end until the caller removes
        // it.
        CircularProgressIndicator(modifier = Modifier.size(40.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The rounded card that groups credential fields, separated by dividers. */
@Composable
fun AccountCardSurface(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Adds only the full width, the large shape and the surface color. Callers place the fields,
    // and any separators between them, in content.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(content = content)
    }
}

/** Keyboard actions that submit only while the form can be submitted. */
fun submitKeyboardActions(enabled: Boolean, onSubmit: () -> Unit): KeyboardActions =
    KeyboardActions(
        onGo = { if (enabled) onSubmit() },
        onDone = { if (enabled) onSubmit() },
    )

/** A borderless text field for the account cards. */
@Composable
internal fun AccountCardTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    testTag: String,
    keyboardOptions: KeyboardOptions,
    modifier: Modifier = Modifier,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    // Container and indicator colors are transparent in every state, so the field shows only its
    // text and label on the card. singleLine means Enter does not insert a newline, and the IME
    // action from keyboardOptions is used instead.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .testTag(testTag),
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation,
        trailingIcon = trailingIcon,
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

/**
 * A password field with a show/hide toggle. With supportsSecureScreen, the window is kept out of
 * screenshots and the recents preview while the typed password is shown in clear text.
 */
@Composable
fun AccountPasswordCredentialField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    inputTestTag: String,
    visibilityTestTag: String,
    modifier: Modifier = Modifier,
    supportsSecureScreen: Boolean = false,
    imeAction: ImeAction = ImeAction.Done,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // Starts hidden. rememberSaveable keeps the choice across configuration changes and
    // saved-state restoration.
    var visible by rememberSaveable { mutableStateOf(false) }
    // Walks the context wrappers to the hosting Activity. When none is found, the secure flag is
    // skipped and the field still works.
    val activity = LocalContext.current.findAccountActivity()
    // The effect is in composition only while all three conditions hold. Hiding the password,
    // turning supportsSecureScreen off, or leaving the screen disposes it, and onDispose clears
    // FLAG_SECURE. Because it is keyed on activity, a different Activity clears the flag on the
    // old one and sets it on the new one.
    if (supportsSecureScreen && visible && activity != null) {
        DisposableEffect(activity) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
        }
    }
    AccountCardTextField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        enabled = enabled,
        testTag = inputTestTag,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
        modifier = modifier,
        keyboardActions = keyboardActions,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(
                onClick = { visible = !visible },
                modifier = Modifier.testTag(visibilityTestTag),
            ) {
                // Icon and description name the action a tap will perform: while the password is
                // visible they offer hide, otherwise show.
                Icon(
                    painter = painterResource(if (visible) R.drawable.ic_eye_off else R.drawable.ic_eye),
                    contentDescription = stringResource(
                        if (visible) R.string.account_password_hide else R.string.account_password_show,
                    ),
                )
            }
        },
    )
}

/**
 * Follows baseContext links until it reaches an Activity, and returns null when the chain ends at
 * a context that is not a wrapper. tailrec turns the recursion into a loop, so deep wrapper chains
 * do not grow the stack.
 */
internal tailrec fun Context.findAccountActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findAccountActivity()
    else -> null
}
