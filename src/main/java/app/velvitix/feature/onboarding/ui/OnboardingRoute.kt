/*
 * Hosts the onboarding flow in Compose by reading the presenter's state, picking the screen to
 * show from the Ready state's destination, and wiring each screen's callbacks to presenter
 * methods. Locale and the 24-hour setting are pushed to the presenter whenever they change. Saved
 * values record the step, imported count and sub-screen last presented, so that
 * onboardingFocusTarget can decide where focus lands when the step screen reappears. Those records
 * are updated when the screen reports focus handled, or at once when no focus target is needed.
 */
package app.velvitix.feature.onboarding.ui

import android.text.format.DateFormat
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalLocale
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.clients.ui.ClientContactImportDestination
import app.velvitix.feature.clients.ui.ClientContactImportPresenter
import app.velvitix.feature.scheduling.ui.WorkScheduleConflictDialog
import app.velvitix.feature.scheduling.ui.WorkScheduleEditorScreen
import app.velvitix.feature.scheduling.ui.WorkScheduleEditorUiState
import app.velvitix.feature.userguide.ui.UserGuideScreen

@Composable
internal fun OnboardingRoute(
    presenter: OnboardingPresenter,
    clientContactImportPresenter: ClientContactImportPresenter,
    modifier: Modifier = Modifier,
) {
    val uiState by presenter.onboardingState.collectAsStateWithLifecycle()
    // Null while the state is not Ready, in which case the destination falls back to STEP and
    // OnboardingScreen receives the raw uiState.
    val readyState = uiState as? OnboardingUiState.Ready
    val locale = LocalLocale.current.platformLocale
    val context = LocalContext.current
    val is24HourFormat = DateFormat.is24HourFormat(context)
    val accessibilityServices = context.getSystemService(AccessibilityManager::class.java)
    // A screen reader counts as active only when accessibility is enabled and touch exploration is
    // on. A missing AccessibilityManager counts as inactive.
    val screenReaderEnabled = accessibilityServices?.let { manager ->
        manager.isEnabled && manager.isTouchExplorationEnabled
    } ?: false
    // Focus is restored for screen readers and for keyboard navigation.
    val interactiveInput = screenReaderEnabled ||
        LocalInputModeManager.current.inputMode == InputMode.Keyboard
    // The three focus records are stored as savedValue strings or plain Ints so rememberSaveable
    // can keep them across recreation. They are turned back into enums with fromSavedValue.
    val lastPresentedStepValue = rememberSaveable { mutableStateOf<String?>(null) }
    val lastPresentedImportedCount = rememberSaveable { mutableStateOf<Int?>(null) }
    val returnFocusDestinationValue = rememberSaveable { mutableStateOf<String?>(null) }
    // A focus target is only computed while the step screen is showing. Sub-screens always get
    // null.
    val focusTarget = readyState
        ?.takeIf { it.destination == OnboardingDestination.STEP }
        ?.let { state ->
            onboardingFocusTarget(
                currentStep = state.step,
                importedClientCount = state.importedClientCount,
                lastPresentedStep = lastPresentedStepValue.value?.let { OnboardingStep.fromSavedValue(it) },
                lastPresentedImportedCount = lastPresentedImportedCount.value,
                returningFrom = returnFocusDestinationValue.value?.let { OnboardingDestination.fromSavedValue(it) },
                moveAccessibilityFocus = screenReaderEnabled,
                restoreInteractiveFocus = interactiveInput,
            )
        }

    // Keyed on locale and the 24-hour flag, so the presenter gets a fresh time-of-day format
    // whenever either system setting changes.
    LaunchedEffect(presenter, locale, is24HourFormat) {
        presenter.updatePresentationContext(
            locale = locale,
            timeOfDay = systemTimeOfDayFormat(
                locale = locale,
                is24Hour = is24HourFormat,
            ),
        )
    }
    // Reruns whenever the destination, step, imported count or computed target changes.
    LaunchedEffect(
        readyState?.destination,
        readyState?.step,
        readyState?.importedClientCount,
        focusTarget,
    ) {
        val state = readyState ?: return@LaunchedEffect
        // While a sub-screen is open, its destination is remembered so the step screen can restore
        // focus to the control that opened it on return.
        if (state.destination != OnboardingDestination.STEP) {
            returnFocusDestinationValue.value = state.destination.savedValue
            return@LaunchedEffect
        }
        // When no target is pending, nothing will call onFocusHandled, so the current step is
        // marked presented here. With a target pending, recording waits for the screen. Recording
        // early would recompute focusTarget to null before the screen could use it. Example: with
        // the screen reader off, a move from step 1 to 2 yields no target, so step 2 is stored
        // immediately.
        if (focusTarget == null) {
            lastPresentedStepValue.value = state.step.savedValue
            lastPresentedImportedCount.value = state.importedClientCount
            returnFocusDestinationValue.value = null
        }
    }

    // Loading and error states have no Ready destination and render through the step screen.
    when (readyState?.destination ?: OnboardingDestination.STEP) {
        OnboardingDestination.STEP -> {
            OnboardingStepBackHandler(
                state = readyState,
                presenter = presenter,
            )
            // onFocusHandled stores the current step and count and clears the return destination.
            // On the next composition onboardingFocusTarget then sees nothing new and returns
            // null.
            OnboardingScreen(
                uiState = uiState,
                locale = locale,
                is24HourFormat = is24HourFormat,
                onRetry = presenter::retry,
                onSkipOptional = presenter::skip,
                onContinue = presenter::next,
                onBack = presenter::previous,
                onClientPackagesEnabledChange = presenter::setClientPackagesEnabled,
                onExpensesEnabledChange = presenter::setExpensesEnabled,
                onWorkScheduleEnabledChange = presenter::setWorkScheduleEnabled,
                onOpenWorkSchedule = presenter::openWorkScheduleEditor,
                onOpenContactImport = presenter::openContactImport,
                onOpenUserGuide = presenter::openUserGuide,
                onFinish = presenter::complete,
                onDismissError = presenter::dismissCompletionError,
                screenReaderEnabled = screenReaderEnabled,
                focusTarget = focusTarget,
                onFocusHandled = {
                    readyState?.let { state ->
                        lastPresentedStepValue.value = state.step.savedValue
                        lastPresentedImportedCount.value = state.importedClientCount
                        returnFocusDestinationValue.value = null
                    }
                },
                modifier = modifier,
            )
            // The conflict dialog is drawn over the step screen only while the Ready state reports
            // conflicts.
            if (readyState?.hasScheduleConflicts == true) {
                WorkScheduleConflictDialog(
                    descriptions = readyState.conflictDescriptions,
                    onConfirm = presenter::confirmScheduleConflicts,
                    onDismiss = presenter::dismissScheduleConflicts,
                )
            }
        }
        OnboardingDestination.WORK_SCHEDULE_EDITOR -> {
            // A missing editor state is shown as Loading.
            val editorState = readyState?.workScheduleEditorState ?: WorkScheduleEditorUiState.Loading

            // System back closes the editor the same way the close action does.
            BackHandler(onBack = presenter::closeWorkScheduleEditor)
            WorkScheduleEditorScreen(
                state = editorState,
                locale = locale,
                is24Hour = is24HourFormat,
                onClose = presenter::closeWorkScheduleEditor,
                onRetryLoad = presenter::closeWorkScheduleEditor,
                onEffectiveDateChange = presenter::updateWorkScheduleEffectiveDate,
                onDayEnabledChange = presenter::updateWorkScheduleDayEnabled,
                onIntervalStartChange = presenter::updateWorkScheduleIntervalStart,
                onIntervalEndChange = presenter::updateWorkScheduleIntervalEnd,
                onRequestMakeEndEditable = presenter::makeWorkScheduleIntervalEndEditable,
                onAddInterval = presenter::addWorkScheduleInterval,
                onDeleteInterval = presenter::deleteWorkScheduleInterval,
                onSave = presenter::saveWorkScheduleEditor,
                onConfirmConflicts = presenter::confirmScheduleConflicts,
                onDismissConflicts = presenter::dismissScheduleConflicts,
                modifier = modifier,
            )
        }
        // Import runs on its own presenter. onImported reports the imported clients so
        // importedClientCount can grow and be compared on return.
        OnboardingDestination.CONTACT_IMPORT -> ClientContactImportDestination(
            presenter = clientContactImportPresenter,
            onFinished = presenter::closeContactImport,
            modifier = modifier,
            onImported = presenter::recordImportedClients,
        )
        OnboardingDestination.USER_GUIDE -> {
            BackHandler(onBack = presenter::closeUserGuide)
            UserGuideScreen(
                onExit = presenter::closeUserGuide,
                modifier = modifier,
            )
        }
    }
}

/**
 * Chooses where focus goes when the step screen is shown, based on which destination the user is
 * returning from. Null means leave focus alone.
 */
internal fun onboardingFocusTarget(
    currentStep: OnboardingStep,
    importedClientCount: Int,
    lastPresentedStep: OnboardingStep?,
    lastPresentedImportedCount: Int?,
    returningFrom: OnboardingDestination?,
    moveAccessibilityFocus: Boolean,
    restoreInteractiveFocus: Boolean,
): OnboardingFocusTarget? = when (returningFrom) {
    // Without a return, the heading is focused only for a screen reader and only when the step
    // differs from the one last presented. A null last step, as on first display, counts as
    // different.
    null, OnboardingDestination.STEP ->
        currentStep.takeIf { moveAccessibilityFocus && it != lastPresentedStep }
            ?.let { OnboardingFocusTarget.HEADING }
    // Returning from the editor or the guide restores focus to the opening control only for
    // keyboard or screen-reader input.
    OnboardingDestination.WORK_SCHEDULE_EDITOR ->
        OnboardingFocusTarget.WORK_SCHEDULE_EDIT.takeIf { restoreInteractiveFocus }
    OnboardingDestination.CONTACT_IMPORT -> {
        // A null previous count never counts as an import. Example: last presented 3, now 5 gives
        // true, while 5 and 5 gives false.
        val importedSomething = lastPresentedImportedCount != null &&
            importedClientCount > lastPresentedImportedCount
        when {
            // The import result takes priority for a screen reader when clients were added.
            // Otherwise interactive input falls back to the import control.
            moveAccessibilityFocus && importedSomething -> OnboardingFocusTarget.IMPORT_RESULT
            restoreInteractiveFocus -> OnboardingFocusTarget.CONTACT_IMPORT
            else -> null
        }
    }
    OnboardingDestination.USER_GUIDE ->
        OnboardingFocusTarget.USER_GUIDE.takeIf { restoreInteractiveFocus }
}

@Composable
private fun OnboardingStepBackHandler(
    state: OnboardingUiState.Ready?,
    presenter: OnboardingPresenter,
) {
    // Back is intercepted while submitting or when a previous step exists. On the first step with
    // no submission in progress, the handler is disabled and back goes to outer handlers.
    val canHandleBack = state?.isSubmitting == true || state?.step?.previous != null
    // While submitting, back is consumed without navigating.
    BackHandler(enabled = canHandleBack) {
        // While submitting, the press is swallowed so the step cannot change under an in-flight
        // submission.
        if (state?.isSubmitting != true) {
            presenter.previous()
        }
    }
}
