/*
 * Renders the onboarding flow from an OnboardingUiState. Loading and LoadFailed fill the screen
 * with a status view, while Ready shows a top bar, a scrolling body chosen by state.step, and a
 * bottom action bar. Every user action goes up through callbacks, and the screen keeps only focus
 * requesters and scroll state of its own. Focus moves come from the caller's focusTarget: the
 * screen requests focus once for each target and step change, then calls onFocusHandled so the
 * caller can clear it. A completion error on the Ready state raises a dialog over the content, and
 * the tag constants at the end name controls for UI tests.
 */
package app.velvitix.feature.onboarding.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.scheduling.ui.WorkScheduleEditorDraft
import java.util.Locale

/**
 * The step screen of onboarding: progress, back and skip on top, the current step's content, and
 * the continue or finish action at the bottom. Loading and a failed settings read take the whole
 * screen; a failed completion shows a dialog with retry and close.
 */
@Composable
internal fun OnboardingScreen(
    uiState: OnboardingUiState,
    locale: Locale,
    is24HourFormat: Boolean,
    onRetry: () -> Unit,
    onSkipOptional: () -> Unit,
    onContinue: () -> Unit,
    onBack: () -> Unit,
    onClientPackagesEnabledChange: (Boolean) -> Unit,
    onExpensesEnabledChange: (Boolean) -> Unit,
    onWorkScheduleEnabledChange: (Boolean) -> Unit,
    onOpenWorkSchedule: () -> Unit,
    onOpenContactImport: () -> Unit,
    onOpenUserGuide: () -> Unit,
    onFinish: () -> Unit,
    onDismissError: () -> Unit,
    screenReaderEnabled: Boolean,
    focusTarget: OnboardingFocusTarget?,
    onFocusHandled: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Safe-drawing insets keep content clear of system bars and cutouts. TopCenter alignment
    // centers the width-capped Ready column on wide screens.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .testTag(ONBOARDING_SCREEN_TAG),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Only one branch is composed at a time, so the status views and the Ready content never
        // coexist. The same onRetry serves the full-screen failure, the inline refresh failure and
        // the completion dialog.
        when (uiState) {
            // No onRetry is passed here, so the status view shows a spinner and no button.
            OnboardingUiState.Loading -> OnboardingStatus(
                message = stringResource(R.string.onboarding_loading_status),
                loading = true,
            )
            // With loading false and a non-null onRetry, the status view drops the spinner and
            // shows a retry button.
            OnboardingUiState.LoadFailed -> OnboardingStatus(
                message = stringResource(R.string.onboarding_load_failure_message),
                loading = false,
                onRetry = onRetry,
            )
            is OnboardingUiState.Ready -> OnboardingReadyContent(
                state = uiState,
                locale = locale,
                is24HourFormat = is24HourFormat,
                onRetry = onRetry,
                onSkip = onSkipOptional,
                onContinue = onContinue,
                onBack = onBack,
                onClientPackagesEnabledChange = onClientPackagesEnabledChange,
                onExpensesEnabledChange = onExpensesEnabledChange,
                onWorkScheduleEnabledChange = onWorkScheduleEnabledChange,
                onOpenWorkSchedule = onOpenWorkSchedule,
                onOpenContactImport = onOpenContactImport,
                onOpenUserGuide = onOpenUserGuide,
                onFinish = onFinish,
                screenReaderEnabled = screenReaderEnabled,
                focusTarget = focusTarget,
                onFocusHandled = onFocusHandled,
            )
        }
    }

    // The dialog sits outside the Box, but the safe cast makes it appear only for a Ready state.
    // AlertDialog draws in its own window, so its place in the layout does not matter.
    val ready = uiState as? OnboardingUiState.Ready
    if (ready?.completionError != null) {
        // Retry does not close the dialog by itself; it stays until the caller clears
        // completionError. Tapping outside or pressing back calls onDismissError, the same as
        // Close.
        AlertDialog(
            onDismissRequest = onDismissError,
            modifier = Modifier.testTag(ONBOARDING_COMPLETION_FAILURE_TAG),
            title = {
                Text(
                    text = stringResource(R.string.onboarding_completion_failure_title),
                    modifier = Modifier.semantics { heading() },
                )
            },
            text = { Text(text = stringResource(R.string.onboarding_completion_failure_message)) },
            confirmButton = {
                TextButton(onClick = onRetry, modifier = Modifier.testTag(ONBOARDING_COMPLETION_RETRY_TAG)) {
                    Text(text = stringResource(R.string.onboarding_retry_action))
                }
            },
            dismissButton = {
                TextButton(onClick = onDismissError) {
                    Text(text = stringResource(R.string.onboarding_close_action))
                }
            },
        )
    }
}

/**
 * Lays out the Ready state as top bar, scrolling step body and bottom bar, and attaches the
 * caller's focus targets to whichever controls the current step composes.
 */
@Composable
private fun OnboardingReadyContent(
    state: OnboardingUiState.Ready,
    locale: Locale,
    is24HourFormat: Boolean,
    onRetry: () -> Unit,
    onSkip: () -> Unit,
    onContinue: () -> Unit,
    onBack: () -> Unit,
    onClientPackagesEnabledChange: (Boolean) -> Unit,
    onExpensesEnabledChange: (Boolean) -> Unit,
    onWorkScheduleEnabledChange: (Boolean) -> Unit,
    onOpenWorkSchedule: () -> Unit,
    onOpenContactImport: () -> Unit,
    onOpenUserGuide: () -> Unit,
    onFinish: () -> Unit,
    screenReaderEnabled: Boolean,
    focusTarget: OnboardingFocusTarget?,
    onFocusHandled: () -> Unit,
) {
    // One requester per focusable target; the route decides which one should take focus.
    val requesters = remember { OnboardingFocusTarget.entries.associateWith { FocusRequester() } }
    // Keying on both focusTarget and state.step restarts the effect when either changes, so a
    // target set just before a step change is requested again once the new step's controls exist.
    // onFocusHandled runs whether or not the request succeeded, so a failed target is dropped, not
    // retried.
    LaunchedEffect(focusTarget, state.step) {
        // A null target means nothing is pending, and onFocusHandled is not called.
        val target = focusTarget ?: return@LaunchedEffect
        // A target whose control is not on this step (or not shown) is only reported as handled.
        runCatching { requesters.getValue(target).requestFocus() }
        onFocusHandled()
    }
    // getValue cannot fail here, because requesters holds an entry for every
    // OnboardingFocusTarget.
    fun Modifier.focusTarget(target: OnboardingFocusTarget): Modifier =
        focusRequester(requesters.getValue(target))

    // widthIn comes before fillMaxSize, so the column fills the screen up to 640dp wide and is
    // centered by the outer Box beyond that.
    Column(
        modifier = Modifier
            .widthIn(max = ONBOARDING_MAX_WIDTH)
            .fillMaxSize(),
    ) {
        OnboardingTopBar(
            state = state,
            onBack = onBack,
            onSkip = onSkip,
            screenReaderEnabled = screenReaderEnabled,
        )
        // weight(1f) gives the body all the height between the two bars, so only the body scrolls
        // and both bars stay pinned. The test tag carries the step's savedValue, which lets tests
        // tell which step is shown.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium)
                .testTag("onboarding-step-${state.step.savedValue}"),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        ) {
            // A read failure wins over the stale-data note. When the data is fresh and the read
            // did not fail, neither line appears.
            if (state.hasReadFailure) {
                OnboardingRefreshFailure(onRetry = onRetry)
            } else if (!state.isReadFresh) {
                Text(
                    text = stringResource(R.string.onboarding_refreshing_status),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // focusRequester must come before focusable so that the requester binds to this
            // focusable node, and focusable lets the plain heading text take focus. All steps
            // receive this same modifier, but only one step is composed at a time, so HEADING
            // attaches to a single node.
            val headingModifier = Modifier
                .focusTarget(OnboardingFocusTarget.HEADING)
                .focusable()
                .semantics { heading() }
            // Only the current step's focus targets get attached. On PREFERENCES, for example, a
            // WORK_SCHEDULE_EDIT target has no node, and its request fails silently inside the
            // effect.
            when (state.step) {
                OnboardingStep.OVERVIEW -> OnboardingOverviewStep(headingModifier)
                OnboardingStep.PREFERENCES -> OnboardingPreferencesStep(
                    state = state,
                    headingModifier = headingModifier,
                    onClientPackagesEnabledChange = onClientPackagesEnabledChange,
                    onExpensesEnabledChange = onExpensesEnabledChange,
                )
                // The edit modifier reaches a node only when the step renders its edit button,
                // which needs a non-null draft.
                OnboardingStep.WORK_SCHEDULE -> OnboardingWorkScheduleStep(
                    state = state,
                    locale = locale,
                    is24HourFormat = is24HourFormat,
                    headingModifier = headingModifier,
                    editModifier = Modifier.focusTarget(OnboardingFocusTarget.WORK_SCHEDULE_EDIT),
                    onWorkScheduleEnabledChange = onWorkScheduleEnabledChange,
                    onOpenWorkSchedule = onOpenWorkSchedule,
                )
                // The import result target is made focusable because it marks plain text, and it
                // exists only while importedClientCount is positive.
                OnboardingStep.GETTING_STARTED -> OnboardingGettingStartedStep(
                    state = state,
                    headingModifier = headingModifier,
                    importModifier = Modifier.focusTarget(OnboardingFocusTarget.CONTACT_IMPORT),
                    importResultModifier = Modifier
                        .focusTarget(OnboardingFocusTarget.IMPORT_RESULT)
                        .focusable(),
                    userGuideModifier = Modifier.focusTarget(OnboardingFocusTarget.USER_GUIDE),
                    onOpenContactImport = onOpenContactImport,
                    onOpenUserGuide = onOpenUserGuide,
                )
            }
        }
        // The bottom bar sits outside the scrolling column, so Continue or Finish stays visible
        // however long the step is.
        OnboardingBottomBar(
            state = state,
            onContinue = onContinue,
            onFinish = onFinish,
        )
    }
}

/**
 * Three slots: back, progress and skip. The two side boxes share equal weight, so the progress
 * text stays centered even when one or both buttons are absent.
 */
@Composable
private fun OnboardingTopBar(
    state: OnboardingUiState.Ready,
    onBack: () -> Unit,
    onSkip: () -> Unit,
    screenReaderEnabled: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = ONBOARDING_TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // Back is composed only when a previous step exists, so the first step leaves an empty
            // slot. Whether the button is clickable depends separately on canNavigateBack.
            if (state.step.previous != null) {
                TextButton(
                    onClick = onBack,
                    enabled = state.canNavigateBack,
                    modifier = Modifier.testTag(ONBOARDING_BACK_TAG),
                ) {
                    Text(text = stringResource(R.string.onboarding_back_action))
                }
            }
        }
        // Progress is the 1-based step position over the enum's entry count. A step with ordinal 2
        // in a four-entry enum passes 3 and 4 to the format string.
        Text(
            text = stringResource(
                R.string.onboarding_progress,
                state.step.ordinal + 1,
                OnboardingStep.entries.size,
            ),
            modifier = Modifier.testTag(ONBOARDING_PROGRESS_TAG),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            // Skip is offered on every step but the last one.
            if (state.step.allowsSkipping) {
                // When a screen reader is on, the button's content description becomes the label,
                // a period and the hint, so the hint is spoken along with the label. Otherwise the
                // button has only its visible text.
                val hint = stringResource(R.string.onboarding_skip_accessibility_hint)
                val label = stringResource(R.string.onboarding_skip_action)
                TextButton(
                    onClick = onSkip,
                    enabled = state.canSkip,
                    modifier = Modifier
                        .testTag(ONBOARDING_SKIP_TAG)
                        .semantics { if (screenReaderEnabled) contentDescription = "$label. $hint" },
                ) {
                    Text(text = label)
                }
            }
        }
    }
}

/**
 * Shows an optional saving status above one full-width primary button, which becomes Finish on the
 * last step and Continue on every other step.
 */
@Composable
private fun OnboardingBottomBar(
    state: OnboardingUiState.Ready,
    onContinue: () -> Unit,
    onFinish: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(VelvitixSpacing.large),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A polite live region makes screen readers announce the saving text when it appears,
        // without cutting off current speech.
        if (state.isSubmitting) {
            Text(
                text = stringResource(R.string.onboarding_saving_status),
                modifier = Modifier
                    .testTag(ONBOARDING_SAVING_TAG)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The last step is the one with no next step. Finish is gated on canComplete alone, while
        // Continue needs canInteract and no schedule conflicts, so a conflict blocks Continue on
        // every non-last step, not only the schedule step.
        val isLastStep = state.step.next == null
        Button(
            onClick = if (isLastStep) onFinish else onContinue,
            enabled = if (isLastStep) state.canComplete else state.canInteract && !state.hasScheduleConflicts,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = ONBOARDING_BUTTON_HEIGHT)
                .testTag(if (isLastStep) ONBOARDING_COMPLETE_TAG else ONBOARDING_CONTINUE_TAG),
        ) {
            // The spinner replaces the label only on the last step. On earlier steps, submitting
            // shows just the status text. Its 20dp size and 2dp stroke fit inside the 48dp button,
            // and onPrimary keeps it visible on the filled button.
            if (state.isSubmitting && isLastStep) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    text = stringResource(
                        if (isLastStep) R.string.onboarding_complete_action else R.string.onboarding_continue_action,
                    ),
                )
            }
        }
    }
}

/**
 * Introduces the app: a decorative hero icon, a brand label, the step header, three feature blocks
 * and a privacy note.
 */
@Composable
private fun OnboardingOverviewStep(headingModifier: Modifier) {
    // A null contentDescription keeps the decorative icon out of screen reader output.
    Icon(
        painter = painterResource(R.drawable.ic_onboarding_overview),
        contentDescription = null,
        modifier = Modifier
            .size(ONBOARDING_HERO_ICON_SIZE)
            .padding(top = VelvitixSpacing.medium),
        tint = MaterialTheme.colorScheme.primary,
    )
    Text(
        text = stringResource(R.string.onboarding_brand_title),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
    OnboardingStepHeader(
        title = R.string.onboarding_overview_title,
        summary = R.string.onboarding_overview_summary,
        headingModifier = headingModifier,
    )
    OnboardingFeature(R.string.onboarding_overview_today_title, R.string.onboarding_overview_today_description)
    OnboardingFeature(R.string.onboarding_overview_clients_title, R.string.onboarding_overview_clients_description)
    OnboardingFeature(R.string.onboarding_overview_accounting_title, R.string.onboarding_overview_accounting_description)
    OnboardingNote(R.string.onboarding_overview_privacy)
}

/**
 * Two switch rows bound to the package and expense flags. Both turn off together whenever
 * canInteract is false.
 */
@Composable
private fun OnboardingPreferencesStep(
    state: OnboardingUiState.Ready,
    headingModifier: Modifier,
    onClientPackagesEnabledChange: (Boolean) -> Unit,
    onExpensesEnabledChange: (Boolean) -> Unit,
) {
    OnboardingStepHeader(
        title = R.string.onboarding_preferences_title,
        summary = R.string.onboarding_preferences_summary,
        headingModifier = headingModifier,
    )
    OnboardingSwitchRow(
        title = R.string.onboarding_client_packages_title,
        description = R.string.onboarding_client_packages_description,
        checked = state.areClientPackagesEnabled,
        enabled = state.canInteract,
        onCheckedChange = onClientPackagesEnabledChange,
        testTag = ONBOARDING_CLIENT_PACKAGES_TAG,
    )
    OnboardingSwitchRow(
        title = R.string.onboarding_expenses_title,
        description = R.string.onboarding_expenses_description,
        checked = state.areExpensesEnabled,
        enabled = state.canInteract,
        onCheckedChange = onExpensesEnabledChange,
        testTag = ONBOARDING_EXPENSES_TAG,
    )
    OnboardingNote(R.string.onboarding_preferences_retention_note)
}

/**
 * Builds its own heading Text instead of using OnboardingStepHeader, so this step has no summary
 * line. The toggle is followed either by the draft summary and edit button, or by the disabled
 * note.
 */
@Composable
private fun OnboardingWorkScheduleStep(
    state: OnboardingUiState.Ready,
    locale: Locale,
    is24HourFormat: Boolean,
    headingModifier: Modifier,
    editModifier: Modifier,
    onWorkScheduleEnabledChange: (Boolean) -> Unit,
    onOpenWorkSchedule: () -> Unit,
) {
    Text(
        text = stringResource(R.string.onboarding_work_schedule_title),
        modifier = headingModifier,
        style = MaterialTheme.typography.headlineSmall,
    )
    OnboardingSwitchRow(
        title = R.string.onboarding_work_schedule_toggle_title,
        description = R.string.onboarding_work_schedule_toggle_description,
        checked = state.isWorkScheduleEnabled,
        enabled = state.canInteract,
        onCheckedChange = onWorkScheduleEnabledChange,
        testTag = ONBOARDING_WORK_SCHEDULE_TOGGLE_TAG,
    )
    val draft = state.workScheduleDraft
    // A null draft shows the note and returns early, so neither the summary nor the edit button is
    // composed, and the WORK_SCHEDULE_EDIT focus target has nothing to attach to.
    if (draft == null) {
        OnboardingNote(R.string.onboarding_work_schedule_disabled_note)
        return
    }
    // The summary is formatted with the caller's locale and 24-hour flag, so the same draft reads
    // differently on different clock settings.
    Text(
        text = workScheduleSummary(draft, locale, is24HourFormat),
        modifier = Modifier.testTag(ONBOARDING_WORK_SCHEDULE_SUMMARY_TAG),
        style = MaterialTheme.typography.bodyLarge,
    )
    OutlinedButton(
        onClick = onOpenWorkSchedule,
        enabled = state.canInteract,
        modifier = editModifier
            .fillMaxWidth()
            .heightIn(min = ONBOARDING_BUTTON_HEIGHT)
            .testTag(ONBOARDING_WORK_SCHEDULE_EDIT_TAG),
    ) {
        // The icon is decorative. The spacer separates it from the label, which alone gives the
        // button its spoken name.
        Icon(painter = painterResource(R.drawable.ic_tune), contentDescription = null)
        Spacer(modifier = Modifier.width(VelvitixSpacing.small))
        Text(text = stringResource(R.string.onboarding_work_schedule_edit_action))
    }
}

/**
 * Offers contact import, with an inline count of imported clients, and a link to the user guide.
 * Each control takes a modifier carrying its focus target.
 */
@Composable
private fun OnboardingGettingStartedStep(
    state: OnboardingUiState.Ready,
    headingModifier: Modifier,
    importModifier: Modifier,
    importResultModifier: Modifier,
    userGuideModifier: Modifier,
    onOpenContactImport: () -> Unit,
    onOpenUserGuide: () -> Unit,
) {
    OnboardingStepHeader(
        title = R.string.onboarding_getting_started_title,
        summary = R.string.onboarding_getting_started_summary,
        headingModifier = headingModifier,
    )
    Text(
        text = stringResource(R.string.onboarding_contact_import_description),
        style = MaterialTheme.typography.bodyMedium,
    )
    // The result line appears only for a positive count; zero shows nothing. A count of 3 is
    // passed as the format argument, and the polite live region announces the line when it first
    // appears.
    if (state.importedClientCount > 0) {
        Text(
            text = stringResource(R.string.onboarding_import_success, state.importedClientCount),
            modifier = importResultModifier
                .testTag(ONBOARDING_IMPORT_RESULT_TAG)
                .semantics { liveRegion = LiveRegionMode.Polite },
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    OutlinedButton(
        onClick = onOpenContactImport,
        enabled = state.canInteract,
        modifier = importModifier
            .fillMaxWidth()
            .heightIn(min = ONBOARDING_BUTTON_HEIGHT)
            .testTag(ONBOARDING_CONTACT_IMPORT_TAG),
    ) {
        // Once at least one client has been imported, the button switches to the "import more"
        // wording.
        Text(
            text = stringResource(
                if (state.importedClientCount > 0) {
                    R.string.onboarding_contact_import_more_action
                } else {
                    R.string.onboarding_contact_import_action
                },
            ),
        )
    }
    OnboardingNote(R.string.onboarding_contact_privacy)
    Text(
        text = stringResource(R.string.onboarding_user_guide_description),
        style = MaterialTheme.typography.bodyMedium,
    )
    OutlinedButton(
        onClick = onOpenUserGuide,
        enabled = state.canInteract,
        modifier = userGuideModifier
            .fillMaxWidth()
            .heightIn(min = ONBOARDING_BUTTON_HEIGHT)
            .testTag(ONBOARDING_USER_GUIDE_TAG),
    ) {
        Text(text = stringResource(R.string.onboarding_user_guide_action))
    }
}

/**
 * The title takes the heading modifier, so it is both the heading node and the focus target. The
 * summary below uses muted color.
 */
@Composable
private fun OnboardingStepHeader(
    @StringRes title: Int,
    @StringRes summary: Int,
    headingModifier: Modifier,
) {
    Text(
        text = stringResource(title),
        modifier = headingModifier,
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        text = stringResource(summary),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * mergeDescendants joins the title and description into one semantics node, so a screen reader
 * reads them as a single item.
 */
@Composable
private fun OnboardingFeature(@StringRes title: Int, @StringRes description: Int) {
    Column(
        modifier = Modifier.semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
    ) {
        Text(text = stringResource(title), style = MaterialTheme.typography.titleMedium)
        Text(
            text = stringResource(description),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Small muted text used for privacy and retention notes across the steps.
 */
@Composable
private fun OnboardingNote(@StringRes text: Int) {
    Text(
        text = stringResource(text),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The whole row toggles, and it announces as one switch; the switch itself only shows the state.
 */
@Composable
private fun OnboardingSwitchRow(
    @StringRes title: Int,
    @StringRes description: Int,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    testTag: String,
) {
    // toggleable on the whole Row makes the row the single click target with the Switch role.
    // onValueChange receives the inverse of checked, and enabled false blocks taps on the entire
    // row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = ONBOARDING_BUTTON_HEIGHT)
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)) {
            Text(text = stringResource(title), style = MaterialTheme.typography.titleMedium)
            Text(
                text = stringResource(description),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // A null onCheckedChange makes the Switch non-interactive, so taps fall through to the
        // row. Clearing its semantics keeps it from being announced a second time next to the row.
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            modifier = Modifier.clearAndSetSemantics { },
        )
    }
}

/**
 * A full-screen status view: loading true adds a spinner and selects the loading tag, and a
 * non-null onRetry adds a retry button.
 */
@Composable
private fun OnboardingStatus(
    message: String,
    loading: Boolean,
    onRetry: (() -> Unit)? = null,
) {
    // spacedBy with CenterVertically centers the whole group vertically while keeping fixed gaps
    // between its items.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(VelvitixSpacing.xLarge),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (loading) CircularProgressIndicator()
        Text(
            text = message,
            modifier = Modifier.testTag(if (loading) ONBOARDING_LOADING_TAG else ONBOARDING_LOAD_FAILURE_TAG),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (onRetry != null) {
            Button(onClick = onRetry, modifier = Modifier.testTag(ONBOARDING_RETRY_TAG)) {
                Text(text = stringResource(R.string.onboarding_retry_action))
            }
        }
    }
}

/**
 * An inline failure line with retry, shown above the step content when a refresh read failed and
 * earlier data is still displayed. It shares ONBOARDING_RETRY_TAG with the full-screen retry,
 * which is safe because the two never appear together.
 */
@Composable
private fun OnboardingRefreshFailure(onRetry: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.onboarding_refresh_failure_message),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(onClick = onRetry, modifier = Modifier.testTag(ONBOARDING_RETRY_TAG)) {
            Text(text = stringResource(R.string.onboarding_retry_action))
        }
    }
}

/**
 * One line for the draft: the working days with their hours when every working day has the same
 * single interval, the days alone when hours differ, or the no-days text.
 */
@Composable
private fun workScheduleSummary(draft: WorkScheduleEditorDraft, locale: Locale, is24HourFormat: Boolean): String {
    // Only enabled days with at least one interval count as working days. They are ordered by
    // weekday.sortIndex, not by enum order.
    val workingDays = draft.days
        .filter { it.isEnabled && it.intervals.isNotEmpty() }
        .sortedBy { it.weekday.sortIndex }
    if (workingDays.isEmpty()) {
        return stringResource(R.string.onboarding_work_schedule_no_days_summary)
    }
    // Short names are joined with a comma and a space, so two days read "A, B".
    val dayNames = workingDays.map { weekdayShortTitle(it.weekday) }.joinToString(", ")
    // Each day becomes its list of start and end pairs, and distinct merges identical lists. If
    // Mon and Tue both hold [(540, 1020)], one list with one pair remains and single is (540,
    // 1020). If Tue instead holds two intervals, two lists remain and the varied text is used. If
    // every day shares the same two intervals, one list remains, but its inner singleOrNull is
    // null, so the varied text is used as well.
    val hours = workingDays.map { day -> day.intervals.map { it.startMinute to it.endMinute } }.distinct()
    val single = hours.singleOrNull()?.singleOrNull()
        ?: return stringResource(R.string.onboarding_work_schedule_varied_time_summary, dayNames)
    // The formatter follows the caller's locale and 24-hour flag, and it turns each minute-of-day
    // value into its displayed time.
    val format = systemTimeOfDayFormat(locale, is24HourFormat)
    return stringResource(
        R.string.onboarding_work_schedule_summary,
        dayNames,
        format.titleOfMinuteOfDay(single.first),
        format.titleOfMinuteOfDay(single.second),
    )
}

/**
 * Maps a weekday to its short-name resource. Used as an argument, this when is an expression, so
 * it must cover every ScheduleWeekday value.
 */
@Composable
private fun weekdayShortTitle(weekday: ScheduleWeekday): String = stringResource(
    when (weekday) {
        ScheduleWeekday.MONDAY -> R.string.schedule_weekday_short_monday
        ScheduleWeekday.TUESDAY -> R.string.schedule_weekday_short_tuesday
        ScheduleWeekday.WEDNESDAY -> R.string.schedule_weekday_short_wednesday
        ScheduleWeekday.THURSDAY -> R.string.schedule_weekday_short_thursday
        ScheduleWeekday.FRIDAY -> R.string.schedule_weekday_short_friday
        ScheduleWeekday.SATURDAY -> R.string.schedule_weekday_short_saturday
        ScheduleWeekday.SUNDAY -> R.string.schedule_weekday_short_sunday
    },
)

/**
 * Internal tags, so UI tests in the module can find each control.
 */
internal const val ONBOARDING_SCREEN_TAG = "onboarding-screen"
internal const val ONBOARDING_LOADING_TAG = "onboarding-loading"
internal const val ONBOARDING_LOAD_FAILURE_TAG = "onboarding-load-failure"
/**
 * Both the full-screen retry button and the inline refresh retry button use this tag. The
 * completion dialog uses its own retry tag.
 */
internal const val ONBOARDING_RETRY_TAG = "onboarding-retry"
internal const val ONBOARDING_BACK_TAG = "onboarding-back"
internal const val ONBOARDING_SKIP_TAG = "onboarding-skip"
internal const val ONBOARDING_PROGRESS_TAG = "onboarding-progress"
internal const val ONBOARDING_CONTINUE_TAG = "onboarding-continue"
internal const val ONBOARDING_COMPLETE_TAG = "onboarding-complete"
internal const val ONBOARDING_SAVING_TAG = "onboarding-saving"
internal const val ONBOARDING_CLIENT_PACKAGES_TAG = "onboarding-client-packages"
internal const val ONBOARDING_EXPENSES_TAG = "onboarding-expenses"
internal const val ONBOARDING_WORK_SCHEDULE_TOGGLE_TAG = "onboarding-work-schedule-toggle"
internal const val ONBOARDING_WORK_SCHEDULE_SUMMARY_TAG = "onboarding-work-schedule-summary"
internal const val ONBOARDING_WORK_SCHEDULE_EDIT_TAG = "onboarding-work-schedule-edit"
internal const val ONBOARDING_CONTACT_IMPORT_TAG = "onboarding-contact-import"
internal const val ONBOARDING_IMPORT_RESULT_TAG = "onboarding-import-result"
internal const val ONBOARDING_USER_GUIDE_TAG = "onboarding-user-guide"
internal const val ONBOARDING_COMPLETION_FAILURE_TAG = "onboarding-completion-failure"
internal const val ONBOARDING_COMPLETION_RETRY_TAG = "onboarding-completion-retry"

/**
 * Caps the content column on wide screens. The outer Box centers it within the leftover space.
 */
private val ONBOARDING_MAX_WIDTH = 640.dp
private val ONBOARDING_TOP_BAR_HEIGHT = 56.dp
/**
 * The minimum height for buttons and switch rows, matching the common 48dp touch target.
 */
private val ONBOARDING_BUTTON_HEIGHT = 48.dp
private val ONBOARDING_HERO_ICON_SIZE = 72.dp
