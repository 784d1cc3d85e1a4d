/*
 * Shows the appointment editor for one navigation mode and ties it to a shared presenter. A keyed
 * effect activates the presenter for the mode. The collected presenter state is then filtered so
 * that only state for this mode's request is rendered, and any other state shows as Loading. User
 * actions go straight to presenter methods. Leaving the screen (after a save, a back press or a
 * confirmed discard) calls onFinished only when the presenter's Boolean answer allows it. A failed
 * client-change activation is tracked locally and replaces the presenter state with LoadFailed.
 */
package app.velvitix.feature.appointments.ui

import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.feature.appointments.data.AppointmentEditorRequest
import app.velvitix.feature.appointments.domain.AppointmentEditorMode
import java.util.UUID

@Composable
fun AppointmentEditorDestination(
    presenter: AppointmentEditorPresenter,
    mode: AppointmentEditorDestinationMode,
    onFinished: () -> Unit,
    onOpenPlanner: () -> Unit,
    onCreatePackage: (UUID, UUID) -> Unit = { _, _ -> },
    onChangeClient: ((AppointmentEditorClientChangeRequest) -> Unit)? = null,
) {
    // Keyed on mode, so a new mode starts with a cleared flag. It becomes true only when
    // activateAppointmentEditorClientChange returns false.
    var clientChangeActivationFailed by remember(mode) { mutableStateOf(false) }
    // Runs again whenever mode changes. Each branch sets the failure flag, which keeps a failure
    // from an earlier ChangeClient attempt from hiding the new mode's state.
    LaunchedEffect(mode) {
        when (mode) {
            is AppointmentEditorDestinationMode.CreateForClient -> {
                clientChangeActivationFailed = false
                presenter.activateNewAppointmentEditor(
                    clientId = mode.clientId,
                    selectedDay = mode.selectedDay,
                    initialStartsAt = mode.initialStartsAt,
                    allowsPackageBilling = mode.allowsPackageBilling,
                    allowsSeriesCreation = mode.allowsSeriesCreation,
                )
            }
            is AppointmentEditorDestinationMode.Edit -> {
                clientChangeActivationFailed = false
                presenter.activateAppointmentEditor(
                    appointmentId = mode.appointmentId,
                    allowsPackageBilling = mode.allowsPackageBilling,
                    allowsSeriesCreation = mode.allowsSeriesCreation,
                )
            }
            is AppointmentEditorDestinationMode.ChangeClient -> {
                // The handoff activation reports success as a Boolean instead of through presenter
                // state, so the flag stores its negation.
                clientChangeActivationFailed = !presenter.activateAppointmentEditorClientChange(
                    handoff = mode.handoff,
                    allowsPackageBilling = mode.allowsPackageBilling,
                    allowsSeriesCreation = mode.allowsSeriesCreation,
                )
            }
        }
    }
    val state by presenter.appointmentEditorState.collectAsStateWithLifecycle()
    // A failed handoff is shown as LoadFailed with INVALID_STORED_DATA for the mode's request,
    // whatever state the presenter currently holds.
    val renderedState = if (clientChangeActivationFailed) {
        AppointmentEditorUiState.LoadFailed(
            request = mode.request,
            failure = AppointmentEditorLoadFailure.INVALID_STORED_DATA,
        )
    } else {
        // The presenter is shared across modes, so its state may still belong to a previous
        // request until the new activation replaces it.
        state.forModeOrLoading(mode)
    }
    val context = LocalContext.current
    val is24HourFormat = DateFormat.is24HourFormat(context)
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // This is non-null only when the rendered Ready state belongs to this mode's request and holds
    // a saved id.
    val savedAppointmentId = (renderedState as? AppointmentEditorUiState.Ready)?.savedAppointmentId

    // The effect reruns for each new saved id. onFinished is called only when the presenter
    // confirms that it consumed that save, so a save already consumed does not close the screen
    // again.
    LaunchedEffect(mode, savedAppointmentId) {
        val appointmentId = savedAppointmentId ?: return@LaunchedEffect
        if (presenter.consumeAppointmentEditorSave(appointmentId)) onFinished()
    }

    // Focus is cleared and the keyboard hidden before the presenter decides. If the presenter
    // returns false, the screen stays open and shows whatever the presenter puts in its state.
    fun requestDismiss() {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        if (presenter.requestAppointmentEditorDismiss()) onFinished()
    }

    // Create and Edit retry through the presenter. ChangeClient repeats the handoff activation,
    // because its failure is held in the local flag, which this call rewrites.
    fun retryLoad() {
        when (mode) {
            is AppointmentEditorDestinationMode.CreateForClient,
            is AppointmentEditorDestinationMode.Edit -> presenter.retryAppointmentEditor()
            is AppointmentEditorDestinationMode.ChangeClient -> {
                clientChangeActivationFailed = !presenter.activateAppointmentEditorClientChange(
                    handoff = mode.handoff,
                    allowsPackageBilling = mode.allowsPackageBilling,
                    allowsSeriesCreation = mode.allowsSeriesCreation,
                )
            }
        }
    }

    // System back follows the same dismiss path as the screen's back action.
    BackHandler {
        requestDismiss()
    }

    AppointmentEditorScreen(
        state = renderedState,
        locale = LocalLocale.current.platformLocale,
        is24Hour = is24HourFormat,
        onBack = { requestDismiss() },
        onRetry = { retryLoad() },
        onDraftServiceQueryChange = presenter::updateAppointmentEditorServiceSearch,
        onAddService = presenter::addAppointmentEditorCatalogService,
        onAddTypedService = presenter::addAppointmentEditorTypedService,
        onCommitPendingService = presenter::commitAppointmentEditorPendingServiceInput,
        onRemoveService = presenter::removeAppointmentEditorService,
        onApplyLastServices = presenter::applyAppointmentEditorLastServicesSuggestion,
        onDismissLastServices = presenter::hideAppointmentEditorLastServicesSuggestion,
        onOpenDurationPicker = presenter::openAppointmentEditorDurationPicker,
        onOpenPlanner = onOpenPlanner,
        onSelectDuration = presenter::selectAppointmentEditorDuration,
        onDismissPicker = presenter::dismissAppointmentEditorPicker,
        onPriceChange = presenter::updateAppointmentEditorPrice,
        onNoteChange = presenter::updateAppointmentEditorNote,
        onBillingOptionSelect = presenter::selectAppointmentEditorBillingOption,
        onOpenPackagePicker = presenter::openAppointmentEditorPackagePicker,
        onSelectPackage = presenter::selectAppointmentEditorPackage,
        onRepeatingChange = presenter::setAppointmentEditorRepeating,
        onRepeatWeekdayToggle = presenter::toggleAppointmentEditorRepeatWeekday,
        onOpenRepeatEndDatePicker = presenter::openAppointmentEditorRepeatEndDatePicker,
        onSelectRepeatEndDate = presenter::selectAppointmentEditorRepeatEndDate,
        onSave = presenter::saveAppointmentEditor,
        onDismissOverlapWarning = presenter::dismissAppointmentEditorOverlapWarning,
        onConfirmOverlapWarning = presenter::confirmAppointmentEditorOverlapWarning,
        onConfirmConflictingSecondaryDates = presenter::createWholeAppointmentSeries,
        onSkipConflictingSecondaryDates = presenter::skipConflictingAppointmentSeriesDates,
        onChooseSingleSeriesScope = presenter::chooseAppointmentEditorSeriesScopeSingle,
        onChooseFollowingSeriesScope = presenter::chooseAppointmentEditorSeriesScopeFollowing,
        onDismissSeriesScope = presenter::dismissAppointmentEditorSeriesScopeChoice,
        onCancelDiscard = presenter::cancelAppointmentEditorDiscard,
        onConfirmDiscard = {
            if (presenter.confirmAppointmentEditorDiscard()) onFinished()
        },
        onCreatePackage = {
            val current = renderedState as? AppointmentEditorUiState.Ready
            val editorMode = current?.editor?.mode as? AppointmentEditorMode.CreateForClient
            if (editorMode != null) onCreatePackage(editorMode.clientId, editorMode.appointmentId)
        },
        onChangeClient = if (mode is AppointmentEditorDestinationMode.Edit || onChangeClient == null) {
            // In Edit mode, or without a host callback, the screen gets no client-change handler.
            null
        } else { {
            // A null request from the presenter means nothing is passed to the host.
            presenter.requestAppointmentEditorClientChange()?.let(onChangeClient)
        } },
    )
}

/**
 * Maps presenter state to what this mode may show. Inactive always becomes Loading. Any other
 * state is kept only if its request equals the mode's request. For example, Ready for Edit(A)
 * while the mode is CreateForClient(B) renders as Loading(CreateForClient(B)).
 */
private fun AppointmentEditorUiState.forModeOrLoading(
    mode: AppointmentEditorDestinationMode,
): AppointmentEditorUiState {
    val request = mode.request
    return when (this) {
        AppointmentEditorUiState.Inactive -> AppointmentEditorUiState.Loading(request)
        is AppointmentEditorUiState.Loading ->
            if (this.request == request) this else AppointmentEditorUiState.Loading(request)
        is AppointmentEditorUiState.LoadFailed ->
            if (this.request == request) this else AppointmentEditorUiState.Loading(request)
        is AppointmentEditorUiState.Ready ->
            if (this.request == request) this else AppointmentEditorUiState.Loading(request)
    }
}

/**
 * Create and Edit build their request from their ids. ChangeClient uses the target request from
 * its handoff, so presenter state after a client change is matched against that request.
 */
private val AppointmentEditorDestinationMode.request: AppointmentEditorRequest
    get() = when (this) {
        is AppointmentEditorDestinationMode.CreateForClient ->
            AppointmentEditorRequest.CreateForClient(clientId)
        is AppointmentEditorDestinationMode.Edit ->
            AppointmentEditorRequest.Edit(appointmentId)
        is AppointmentEditorDestinationMode.ChangeClient ->
            handoff.targetRequest
    }
