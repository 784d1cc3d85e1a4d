/*
 * Serves the appointment screens from one ViewModel that builds five state holders (editor,
 * reschedule, series extension, planner, detail), exposes their StateFlows and forwards each UI
 * call to one of them. The planner is shared: plannerHost picks whether its results go to the
 * editor or to the reschedule flow, and the coordinator reads that field at each call. A planner
 * opens in two steps: the hosting holder is activated, then a coroutine waits for it to settle for
 * the same request or appointment before activating the planner. Pending waits live in two Job
 * fields and are cancelled when replaced, closed or consumed.
 */
package app.velvitix.feature.appointments.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.velvitix.core.common.id.UuidGenerator
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.appointments.data.AppointmentCompletionMutator
import app.velvitix.feature.appointments.data.AppointmentDetailReadSource
import app.velvitix.feature.appointments.data.AppointmentEditorContextSource
import app.velvitix.feature.appointments.data.AppointmentEditorRequest
import app.velvitix.feature.appointments.data.AppointmentLifecycleMutator
import app.velvitix.feature.appointments.data.AppointmentPlannerAvailabilitySource
import app.velvitix.feature.appointments.data.AppointmentSchedulingMutator
import app.velvitix.feature.appointments.domain.AppointmentBillingOption
import app.velvitix.feature.appointments.domain.AppointmentEditorEvent
import app.velvitix.feature.appointments.domain.AppointmentEditorReducer

import java.time.Clock
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Only uuidGenerator is kept as a property, because requestAppointmentEditorClientChange uses it
 * after construction. Every other constructor argument is used only while the holders below are
 * built.
 */
class AppointmentsViewModel(
    appointmentEditorQueries: AppointmentEditorContextSource,
    appointmentPlannerAvailabilitySource: AppointmentPlannerAvailabilitySource,
    appointmentMutations: AppointmentSchedulingMutator,
    appointmentCompletionMutations: AppointmentCompletionMutator,
    appointmentLifecycleMutations: AppointmentLifecycleMutator,
    appointmentDetailReadPresenter: AppointmentDetailReadPresenter,
    appointmentDetailReadSource: AppointmentDetailReadSource,
    appointmentDetailRetryCoordinator: AppointmentDetailReadRetryCoordinator,
    private val uuidGenerator: UuidGenerator,
    clock: Clock,
    zoneIdProvider: ZoneIdProvider,
    computationDispatcher: CoroutineDispatcher,
    appointmentEditorSavedState: AppointmentEditorSavedState,
    appointmentPlannerSavedState: AppointmentPlannerSavedState,
    appointmentDetailSavedState: AppointmentDetailSavedState,
) : ViewModel(),
    AppointmentEditorPresenter,
    AppointmentPlannerPresenter,
    AppointmentReschedulePresenter,
    AppointmentSeriesExtensionPresenter,
    AppointmentDetailPresenter {
    /**
     * The reducer gets its ID generators as references bound to appointmentMutations, so new
     * appointment and service-line IDs come from the same scheduling mutator the holder is given
     * as mutations.
     */
    private val editorHolder = AppointmentEditorStateHolder(
        queries = appointmentEditorQueries,
        mutations = appointmentMutations,
        reducer = AppointmentEditorReducer(
            newAppointmentId = appointmentMutations::newAppointmentId,
            newLineId = appointmentMutations::newServiceLineId,
        ),
        clock = clock,
        zoneIdProvider = zoneIdProvider,
        coroutineScope = viewModelScope,
        computationDispatcher = computationDispatcher,
        savedState = appointmentEditorSavedState,
    )
    override val appointmentEditorState: StateFlow<AppointmentEditorUiState> = editorHolder.state
    /**
     * Reschedule reads its context through the same editor context source and uses the same
     * scheduling mutator as the editor. Unlike the editor, it gets no dispatcher and no saved
     * state.
     */
    private val rescheduleHolder = AppointmentRescheduleStateHolder(
        contextSource = appointmentEditorQueries,
        mutations = appointmentMutations,
        zoneIdProvider = zoneIdProvider,
        clock = clock,
        coroutineScope = viewModelScope,
    )
    override val appointmentRescheduleState: StateFlow<AppointmentRescheduleUiState> = rescheduleHolder.state
    /**
     * Series extension loads through the detail read source rather than the editor context source.
     */
    private val seriesExtensionHolder = AppointmentSeriesExtensionStateHolder(
        readSource = appointmentDetailReadSource,
        mutations = appointmentMutations,
        zoneIdProvider = zoneIdProvider,
        clock = clock,
        coroutineScope = viewModelScope,
    )
    override val appointmentSeriesExtensionState: StateFlow<AppointmentSeriesExtensionUiState> =
        seriesExtensionHolder.state
    /**
     * Chooses which flow receives the shared planner's callbacks. It starts as EDITOR, is set to
     * RESCHEDULE only by activateAppointmentReschedule, and goes back to EDITOR when a reschedule
     * save is consumed or the reschedule is closed.
     */
    private var plannerHost = PlannerHost.EDITOR
    /**
     * The request that the pending or open editor-hosted planner belongs to.
     * activatePlannerWhenEditorReady sets it, and it is cleared on planner close or on a consumed
     * selection. retryAppointmentPlanner returns early when it is null.
     */
    private var activePlannerEditorRequest: AppointmentEditorRequest? = null
    /**
     * The wait started by activatePlannerWhenEditorReady. It is cancelled before a new wait starts
     * and on planner close or consumed selection, so an editor that settles later cannot reopen a
     * planner.
     */
    private var plannerActivationJob: Job? = null
    /**
     * The wait started by activatePlannerWhenRescheduleReady. It is cancelled on a new wait, on
     * reschedule close and on a consumed reschedule save.
     */
    private var rescheduleActivationJob: Job? = null
    /**
     * Declared after editorHolder and rescheduleHolder because its coordinator calls into both, so
     * both are initialised before the planner can call back.
     */
    private val plannerHolder = AppointmentPlannerStateHolder(
        availabilitySource = appointmentPlannerAvailabilitySource,
        selectionCoordinator = object : AppointmentPlannerSelectionCoordinator {
            // Turns the host's answer into a planner outcome. With host EDITOR, an editor that
            // accepts the selection gives ACCEPTED_CLOSE. With host RESCHEDULE, a requestSave that
            // returns true gives HANDLED_KEEP_OPEN, so the planner stays open while the reschedule
            // holder carries on. Any false answer gives REJECTED.
            override fun apply(selection: AppointmentPlannerSelection): AppointmentPlannerApplyResult {
                return when (plannerHost) {
                    PlannerHost.EDITOR -> if (editorHolder.applyPlannerSelection(selection)) {
                        AppointmentPlannerApplyResult.ACCEPTED_CLOSE
                    } else {
                        AppointmentPlannerApplyResult.REJECTED
                    }
                    PlannerHost.RESCHEDULE -> if (rescheduleHolder.requestSave(selection)) {
                        AppointmentPlannerApplyResult.HANDLED_KEEP_OPEN
                    } else {
                        AppointmentPlannerApplyResult.REJECTED
                    }
                }
            }

            // Duration changes reach the editor only. Under RESCHEDULE the call reports true
            // without passing the value anywhere.
            override fun applyDuration(
                editorSession: AppointmentPlannerEditorSession,
                durationMinutes: Int,
            ): Boolean = when (plannerHost) {
                PlannerHost.EDITOR -> editorHolder.applyPlannerDuration(editorSession, durationMinutes)
                PlannerHost.RESCHEDULE -> true
            }

            // The display zone follows the same split: the editor may adopt it, while reschedule
            // just reports true.
            override fun adoptDisplayZone(
                editorSession: AppointmentPlannerEditorSession,
                zoneId: ZoneId,
            ): Boolean = when (plannerHost) {
                PlannerHost.EDITOR -> editorHolder.adoptPlannerDisplayZone(editorSession, zoneId)
                PlannerHost.RESCHEDULE -> true
            }
        },
        clock = clock,
        coroutineScope = viewModelScope,
        computationDispatcher = computationDispatcher,
        savedState = appointmentPlannerSavedState,
    )
    override val appointmentPlannerState: StateFlow<AppointmentPlannerUiState> = plannerHolder.state

    /**
     * The detail holder is the only holder given the completion and lifecycle mutators. It also
     * receives the scheduling mutator as its series mutations.
     */
    private val detailHolder = AppointmentDetailStateHolder(
        readPresenter = appointmentDetailReadPresenter,
        retryCoordinator = appointmentDetailRetryCoordinator,
        completionMutations = appointmentCompletionMutations,
        lifecycleMutations = appointmentLifecycleMutations,
        seriesMutations = appointmentMutations,
        coroutineScope = viewModelScope,
        savedState = appointmentDetailSavedState,
    )
    override val appointmentDetailState: StateFlow<AppointmentDetailUiState> = detailHolder.state

    /**
     * The series-extension calls below only forward to seriesExtensionHolder. None of them touch
     * the planner or plannerHost.
     */
    override fun activateAppointmentSeriesExtension(appointmentId: UUID, allowsSeriesCreation: Boolean) {
        seriesExtensionHolder.activate(appointmentId, allowsSeriesCreation)
    }

    override fun retryAppointmentSeriesExtension() = seriesExtensionHolder.retryLoad()
    override fun openAppointmentSeriesExtensionEndDatePicker() = seriesExtensionHolder.openEndDatePicker()
    override fun selectAppointmentSeriesExtensionEndDate(date: ScheduleDate) =
        seriesExtensionHolder.selectEndDate(date)

    override fun dismissAppointmentSeriesExtensionOverlay() = seriesExtensionHolder.dismissOverlay()

    override fun saveAppointmentSeriesExtension() = seriesExtensionHolder.requestSave()
    override fun createAllAppointmentSeriesExtensionDates() = seriesExtensionHolder.createAllDates()
    override fun skipConflictingAppointmentSeriesExtensionDates() =
        seriesExtensionHolder.skipConflictingDates()

    override fun consumeAppointmentSeriesExtensionSaved(appointmentId: UUID): Boolean =
        seriesExtensionHolder.consumeSaved(appointmentId)

    override fun closeAppointmentSeriesExtension() = seriesExtensionHolder.deactivate()

    /**
     * Opens the editor alone, with no planner wait, and leaves plannerHost as it is.
     */
    override fun activateNewAppointmentEditor(
        clientId: UUID,
        selectedDay: Instant?,
        initialStartsAt: Instant?,
        allowsPackageBilling: Boolean,
        allowsSeriesCreation: Boolean,
    ) {
        editorHolder.activateCreate(
            clientId = clientId,
            selectedDay = selectedDay,
            initialStartsAt = initialStartsAt,
            allowsPackageBilling = allowsPackageBilling,
            allowsSeriesCreation = allowsSeriesCreation,
        )
    }

    override fun activateAppointmentEditor(
        appointmentId: UUID,
        allowsPackageBilling: Boolean,
        allowsSeriesCreation: Boolean,
    ) {
        editorHolder.activateEdit(
            appointmentId = appointmentId,
            allowsPackageBilling = allowsPackageBilling,
            allowsSeriesCreation = allowsSeriesCreation,
        )
    }

    /**
     * Retries the editor load only. No new planner wait is armed here, unlike
     * retryAppointmentPlanner, so a planner wait that already ended on LoadFailed stays ended.
     */
    override fun retryAppointmentEditor() = editorHolder.retryLoad()

    /**
     * Text and service-list edits go through dispatch as reducer events. Pickers, dialogs, discard
     * and client change call holder methods directly.
     */
    override fun updateAppointmentEditorServiceSearch(value: String) = dispatch(
        AppointmentEditorEvent.ChangeServiceSearch(value),
    )

    override fun addAppointmentEditorCatalogService(serviceId: UUID) = dispatch(
        AppointmentEditorEvent.AddCatalogService(serviceId),
    )

    override fun addAppointmentEditorTypedService() = dispatch(AppointmentEditorEvent.AddTypedService)

    override fun commitAppointmentEditorPendingServiceInput() = dispatch(
        AppointmentEditorEvent.CommitPendingServiceInput,
    )

    override fun removeAppointmentEditorService(lineId: UUID) = dispatch(
        AppointmentEditorEvent.RemoveServiceLine(lineId),
    )

    override fun applyAppointmentEditorLastServicesSuggestion() = dispatch(
        AppointmentEditorEvent.ApplyLastServicesSuggestion,
    )

    override fun hideAppointmentEditorLastServicesSuggestion() = dispatch(
        AppointmentEditorEvent.HideLastServicesSuggestion,
    )

    /**
     * The duration, repeat end date and package pickers are opened and answered on the holder, not
     * through the reducer.
     */
    override fun openAppointmentEditorDurationPicker() = editorHolder.openDurationPicker()

    override fun selectAppointmentEditorDuration(value: Int) = editorHolder.selectDuration(value)

    override fun dismissAppointmentEditorPicker() = editorHolder.dismissPicker()

    override fun setAppointmentEditorRepeating(enabled: Boolean) = dispatch(
        AppointmentEditorEvent.SetRepeating(enabled),
    )

    override fun toggleAppointmentEditorRepeatWeekday(weekday: ScheduleWeekday) = dispatch(
        AppointmentEditorEvent.ToggleRepeatWeekday(weekday),
    )

    override fun openAppointmentEditorRepeatEndDatePicker() = editorHolder.openRepeatEndDatePicker()

    override fun selectAppointmentEditorRepeatEndDate(value: ScheduleDate) =
        editorHolder.selectRepeatEndDate(value)

    override fun updateAppointmentEditorPrice(value: String) = dispatch(
        AppointmentEditorEvent.ChangePriceText(value),
    )

    override fun updateAppointmentEditorNote(value: String) = dispatch(
        AppointmentEditorEvent.ChangeNote(value),
    )

    override fun selectAppointmentEditorBillingOption(value: AppointmentBillingOption) = dispatch(
        AppointmentEditorEvent.ChangeBillingOption(value),
    )

    override fun openAppointmentEditorPackagePicker() = editorHolder.openPackagePicker()

    override fun selectAppointmentEditorPackage(packageId: UUID) = editorHolder.selectPackage(packageId)

    override fun acceptCreatedAppointmentPackage(clientId: UUID, createAppointmentId: UUID, packageId: UUID) {
        editorHolder.acceptCreatedPackage(clientId, createAppointmentId, packageId)
    }

    /**
     * Each client-change request gets a fresh ID from uuidGenerator. The returned request feeds
     * stageAppointmentEditorClientChange, whose handoff feeds
     * activateAppointmentEditorClientChange; cancelling takes the request. A null result leaves
     * the caller nothing to pass to the next step.
     */
    override fun requestAppointmentEditorClientChange(): AppointmentEditorClientChangeRequest? =
        editorHolder.requestClientChange(changeId = uuidGenerator.generate())

    override fun stageAppointmentEditorClientChange(
        request: AppointmentEditorClientChangeRequest,
        targetClientId: UUID,
    ): AppointmentEditorClientChangeHandoff? =
        editorHolder.stageClientChange(request, targetClientId)

    override fun activateAppointmentEditorClientChange(
        handoff: AppointmentEditorClientChangeHandoff,
        allowsPackageBilling: Boolean,
        allowsSeriesCreation: Boolean,
    ): Boolean = editorHolder.activateClientChange(handoff, allowsPackageBilling, allowsSeriesCreation)

    override fun cancelAppointmentEditorClientChange(
        request: AppointmentEditorClientChangeRequest,
    ): Boolean = editorHolder.cancelClientChange(request)

    /**
     * Submit goes through the reducer like other edits. The overlap-warning and series-scope calls
     * that follow act on the holder directly.
     */
    override fun saveAppointmentEditor() = dispatch(AppointmentEditorEvent.Submit)

    override fun dismissAppointmentEditorOverlapWarning() = editorHolder.dismissOverlapWarning()

    override fun confirmAppointmentEditorOverlapWarning() = editorHolder.confirmOverlapWarning()

    override fun createWholeAppointmentSeries() = editorHolder.confirmSeriesCreateAll()

    override fun skipConflictingAppointmentSeriesDates() = editorHolder.confirmSeriesSkipConflicting()

    override fun chooseAppointmentEditorSeriesScopeSingle() = editorHolder.chooseSeriesScopeSingle()

    override fun chooseAppointmentEditorSeriesScopeFollowing() = editorHolder.chooseSeriesScopeFollowing()

    override fun dismissAppointmentEditorSeriesScopeChoice() = editorHolder.dismissSeriesScopeChoice()

    override fun requestAppointmentEditorDismiss(): Boolean = editorHolder.requestDismiss()

    override fun cancelAppointmentEditorDiscard() = editorHolder.cancelDiscard()

    override fun confirmAppointmentEditorDiscard(): Boolean = editorHolder.confirmDiscard()

    override fun consumeAppointmentEditorSave(appointmentId: UUID): Boolean = editorHolder.consumeSave(appointmentId)

    /**
     * Sets the host before activating, so any planner callback goes to the editor. The wait is
     * armed after activateCreate, and StateFlow.first checks the current value first, so an editor
     * that is already Ready still opens the planner. initialStartsAt is not passed on this path.
     */
    override fun activateNewAppointmentPlanner(
        clientId: UUID,
        selectedDay: Instant?,
        allowsPackageBilling: Boolean,
        allowsSeriesCreation: Boolean,
    ) {
        plannerHost = PlannerHost.EDITOR
        // This request is built only to compare with the editor state's request by equals, so
        // settled states for a different request are skipped.
        val request = AppointmentEditorRequest.CreateForClient(clientId)
        editorHolder.activateCreate(
            clientId = clientId,
            selectedDay = selectedDay,
            allowsPackageBilling = allowsPackageBilling,
            allowsSeriesCreation = allowsSeriesCreation,
        )
        activatePlannerWhenEditorReady(request)
    }

    /**
     * Follows the same sequence as the new-appointment planner, keyed by an Edit request for this
     * appointment.
     */
    override fun activateEditAppointmentPlanner(
        appointmentId: UUID,
        allowsPackageBilling: Boolean,
        allowsSeriesCreation: Boolean,
    ) {
        plannerHost = PlannerHost.EDITOR
        val request = AppointmentEditorRequest.Edit(appointmentId)
        editorHolder.activateEdit(appointmentId, allowsPackageBilling, allowsSeriesCreation)
        activatePlannerWhenEditorReady(request)
    }

    /**
     * There are two paths. If the planner is Ready or Loading, only its own data is retried. In
     * any other planner state the host's load is redone: for EDITOR the editor reloads and a new
     * wait is armed for the stored request; for RESCHEDULE the planner is activated at once from
     * the reschedule holder's current request, without waiting.
     */
    override fun retryAppointmentPlanner() {
        when (plannerHolder.state.value) {
            is AppointmentPlannerUiState.Ready,
            is AppointmentPlannerUiState.Loading,
            -> plannerHolder.retryLoad()
            else -> when (plannerHost) {
                PlannerHost.EDITOR -> {
                    // A null stored request means no editor-hosted planner is open or pending, so
                    // there is nothing to retry.
                    val request = activePlannerEditorRequest ?: return
                    editorHolder.retryLoad()
                    activatePlannerWhenEditorReady(request)
                }
                PlannerHost.RESCHEDULE -> {
                    // If the reschedule holder returns no planner request, the retry does nothing.
                    val request = rescheduleHolder.plannerRequestOrNull() ?: return
                    plannerHolder.activate(request)
                }
            }
        }
    }

    /**
     * reload and retryLoad are separate holder calls. retryAppointmentPlanner uses retryLoad only
     * while the planner is Ready or Loading.
     */
    override fun reloadAppointmentPlanner() = plannerHolder.reload()

    override fun selectAppointmentPlannerDate(value: ScheduleDate) = plannerHolder.selectDate(value)

    override fun stepAppointmentPlanner(direction: Int) = plannerHolder.step(direction)

    override fun setAppointmentPlannerMonthExpanded(expanded: Boolean) =
        plannerHolder.setMonthExpanded(expanded)

    override fun changeAppointmentPlannerDuration(durationMinutes: Int) =
        plannerHolder.changeDuration(durationMinutes)

    override fun selectAppointmentPlannerStart(startsAt: Instant) = plannerHolder.selectStart(startsAt)

    override fun selectAppointmentPlannerStartTime(time: LocalTime) = plannerHolder.selectStartTime(time)

    override fun chooseAppointmentPlannerNearestTime() = plannerHolder.chooseNearestTime()

    override fun confirmAppointmentPlanner() = plannerHolder.confirmSelection()

    override fun tickAppointmentPlanner() = plannerHolder.tick()

    /**
     * Cancels the pending wait before deactivating, so an editor that settles afterwards cannot
     * reopen the planner. plannerHost and the editor's own state are left unchanged.
     */
    override fun closeAppointmentPlanner() {
        plannerActivationJob?.cancel()
        plannerActivationJob = null
        activePlannerEditorRequest = null
        plannerHolder.deactivate()
    }

    /**
     * Bookkeeping is cleared only when the holder reports the selection as consumed. A selection
     * it does not consume leaves the pending wait and the stored request in place.
     */
    override fun consumeAppointmentPlannerSelection(
        selection: AppointmentPlannerSelection,
    ): Boolean {
        val consumed = plannerHolder.consumeAcceptedSelection(selection)
        if (consumed) {
            plannerActivationJob?.cancel()
            plannerActivationJob = null
            activePlannerEditorRequest = null
        }
        return consumed
    }

    /**
     * Switches the host first, then closes any planner the editor was using before the reschedule
     * loads. The planner comes back only through the wait armed on the last line.
     */
    override fun activateAppointmentReschedule(appointmentId: UUID, allowsSeriesCreation: Boolean) {
        plannerHost = PlannerHost.RESCHEDULE
        plannerHolder.deactivate()
        rescheduleHolder.activate(appointmentId, allowsSeriesCreation)
        activatePlannerWhenRescheduleReady(appointmentId)
    }

    /**
     * Reads the state right after retryLoad. A new wait is armed only if the holder is now
     * Loading, and it uses the appointment ID carried by that Loading state. Any other state after
     * the retry arms nothing.
     */
    override fun retryAppointmentReschedule() {
        rescheduleHolder.retryLoad()
        val state = rescheduleHolder.state.value
        if (state is AppointmentRescheduleUiState.Loading) {
            activatePlannerWhenRescheduleReady(state.appointmentId)
        }
    }

    override fun chooseAppointmentRescheduleSingleScope() = rescheduleHolder.chooseSingleScope()

    override fun chooseAppointmentRescheduleFollowingScope() = rescheduleHolder.chooseFollowingScope()

    override fun moveAllAppointmentRescheduleSeriesDates() = rescheduleHolder.moveAllSeriesDates()

    override fun skipConflictingAppointmentRescheduleSeriesDates() =
        rescheduleHolder.skipConflictingSeriesDates()

    override fun confirmAppointmentRescheduleOverlap() = rescheduleHolder.confirmOverlapWarning()

    override fun dismissAppointmentRescheduleOverlay() = rescheduleHolder.dismissOverlay()

    /**
     * When the save is consumed, the pending wait is cancelled and the host returns to EDITOR, so
     * later planner callbacks reach the editor. The planner holder is not deactivated here.
     */
    override fun consumeAppointmentRescheduleSaved(appointmentId: UUID): Boolean {
        val consumed = rescheduleHolder.consumeSaved(appointmentId)
        if (consumed) {
            rescheduleActivationJob?.cancel()
            rescheduleActivationJob = null
            plannerHost = PlannerHost.EDITOR
        }
        return consumed
    }

    /**
     * Undoes everything the reschedule set up: its wait, its state, the planner and the host.
     */
    override fun closeAppointmentReschedule() {
        rescheduleActivationJob?.cancel()
        rescheduleActivationJob = null
        rescheduleHolder.deactivate()
        plannerHolder.deactivate()
        plannerHost = PlannerHost.EDITOR
    }

    // Waits until the reschedule state for this appointment settles, then opens the planner if it loaded.
    private fun activatePlannerWhenRescheduleReady(appointmentId: UUID) {
        // Only one reschedule wait runs at a time; starting another cancels the old one.
        rescheduleActivationJob?.cancel()
        rescheduleActivationJob = viewModelScope.launch {
            // Suspends until a Ready or LoadFailed state for this appointment appears. Inactive,
            // Loading and settled states for other appointments are skipped, so an earlier
            // appointment's result cannot open the planner.
            val state = rescheduleHolder.state.first { current ->
                when (current) {
                    is AppointmentRescheduleUiState.Ready -> current.appointmentId == appointmentId
                    is AppointmentRescheduleUiState.LoadFailed ->
                        current.appointmentId == appointmentId
                    AppointmentRescheduleUiState.Inactive,
                    is AppointmentRescheduleUiState.Loading,
                    -> false
                }
            }
            // LoadFailed ends the wait without opening a planner. On Ready, a null planner request
            // also ends the wait without activating.
            if (state is AppointmentRescheduleUiState.Ready) {
                plannerHolder.activate(rescheduleHolder.plannerRequestOrNull() ?: return@launch)
            }
        }
    }

    /**
     * The detail calls below only forward to detailHolder. None of them touch the planner, the
     * reschedule flow or plannerHost.
     */
    override fun activateAppointmentDetail(appointmentId: UUID) = detailHolder.activate(appointmentId)
    override fun retryAppointmentDetailLoad() = detailHolder.retryLoad()
    override fun requestAppointmentDetailEdit() = detailHolder.requestEdit()
    override fun requestAppointmentDetailRepeat() = detailHolder.requestRepeat()
    override fun consumeAppointmentDetailNavigation(
        appointmentId: UUID,
    ): Boolean = detailHolder.consumeNavigationEffect(appointmentId)
    override fun confirmRequestedAppointment() = detailHolder.confirmRequested()
    override fun openAppointmentCompletionCheckout() = detailHolder.openCompletionCheckout()
    override fun selectAppointmentCompletionOption(
        option: AppointmentCompletionOption,
    ) = detailHolder.selectCompletionOption(option)
    override fun updateAppointmentCompletionPrice(
        value: String,
    ) = detailHolder.updateCompletionPrice(value)
    override fun selectAppointmentCompletionPackage(
        packageId: UUID,
    ) = detailHolder.selectCompletionPackage(packageId)
    override fun submitAppointmentCompletion() = detailHolder.submitCompletion()
    override fun openAppointmentCancellationConfirmation() =
        detailHolder.openCancellationConfirmation()
    override fun confirmAppointmentCancellation(
        option: AppointmentCancellationOption,
        packageId: UUID?,
    ) = detailHolder.confirmCancellation(option, packageId)
    override fun confirmAppointmentReopen() = detailHolder.confirmReopen()
    override fun openAppointmentEndSeriesConfirmation() = detailHolder.openEndSeriesConfirmation()
    override fun confirmAppointmentEndSeries() = detailHolder.confirmEndSeries()
    override fun requestAppointmentExtendSeries() = detailHolder.requestExtendSeries()
    override fun openAppointmentPackagePlanPicker() = detailHolder.openPackagePlanPicker()
    override fun selectAppointmentPackagePlan(
        packageId: UUID,
    ) = detailHolder.selectPackagePlan(packageId)
    override fun saveAppointmentPackagePlan() = detailHolder.savePackagePlan()
    override fun removeAppointmentPackagePlan() = detailHolder.removePackagePlan()
    override fun dismissAppointmentDetailOverlay() = detailHolder.dismissOverlay()
    override fun retryAppointmentDetailMutation() = detailHolder.retryMutation()
    override fun retryAppointmentDetailRefresh() = detailHolder.retryCommittedRefresh()
    override fun requestAppointmentDetailDismiss(appointmentId: UUID): Boolean =
        detailHolder.requestDismiss(appointmentId)
    override fun deactivateAppointmentDetail(appointmentId: UUID) = detailHolder.deactivate(appointmentId)

    // Waits until the editor state for this request settles, then opens the planner if it loaded.
    private fun activatePlannerWhenEditorReady(request: AppointmentEditorRequest) {
        // Stored before launching, so retryAppointmentPlanner can find the request even while the
        // wait is still pending.
        activePlannerEditorRequest = request
        // Cancelling first means only the latest request's wait can activate the planner.
        plannerActivationJob?.cancel()
        plannerActivationJob = viewModelScope.launch {
            // Settled states are matched by request equality, so a Ready or LoadFailed left over
            // from an earlier request is skipped.
            val state = editorHolder.state.first { current ->
                when (current) {
                    is AppointmentEditorUiState.Ready -> current.request == request
                    is AppointmentEditorUiState.LoadFailed -> current.request == request
                    AppointmentEditorUiState.Inactive,
                    is AppointmentEditorUiState.Loading,
                    -> false
                }
            }
            // A failed load ends the wait without a planner. The stored request stays set, so
            // retryAppointmentPlanner can reload the editor and wait again.
            if (state is AppointmentEditorUiState.Ready) {
                plannerHolder.activate(editorHolder.plannerRequestOrNull() ?: return@launch)
            }
        }
    }

    /**
     * Single entry point for reducer events, so every edit reaches the editor holder the same way.
     */
    private fun dispatch(event: AppointmentEditorEvent) {
        editorHolder.dispatch(event)
    }

    /**
     * Under EDITOR, a selection the editor accepts closes the planner and duration and zone
     * changes are forwarded. Under RESCHEDULE, a selection starts a reschedule save and duration
     * and zone changes are only acknowledged.
     */
    private enum class PlannerHost {
        EDITOR,
        RESCHEDULE,
    }

    companion object {
        /**
         * All three saved-state adapters wrap the same SavedStateHandle. createSavedStateHandle
         * reads the creation extras a ViewModelProvider passes to the initializer, so this factory
         * must be used through such a provider.
         */
        fun factory(
            appointmentEditorQueries: AppointmentEditorContextSource,
            appointmentPlannerAvailabilitySource: AppointmentPlannerAvailabilitySource,
            appointmentMutations: AppointmentSchedulingMutator,
            appointmentCompletionMutations: AppointmentCompletionMutator,
            appointmentLifecycleMutations: AppointmentLifecycleMutator,
            appointmentDetailReadPresenter: AppointmentDetailReadPresenter,
            appointmentDetailReadSource: AppointmentDetailReadSource,
            appointmentDetailRetryCoordinator: AppointmentDetailReadRetryCoordinator,
            uuidGenerator: UuidGenerator,
            clock: Clock,
            zoneIdProvider: ZoneIdProvider,
            computationDispatcher: CoroutineDispatcher,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val savedStateHandle = createSavedStateHandle()
                AppointmentsViewModel(
                    appointmentEditorQueries = appointmentEditorQueries,
                    appointmentPlannerAvailabilitySource = appointmentPlannerAvailabilitySource,
                    appointmentMutations = appointmentMutations,
                    appointmentCompletionMutations = appointmentCompletionMutations,
                    appointmentLifecycleMutations = appointmentLifecycleMutations,
                    appointmentDetailReadPresenter = appointmentDetailReadPresenter,
                    appointmentDetailReadSource = appointmentDetailReadSource,
                    appointmentDetailRetryCoordinator = appointmentDetailRetryCoordinator,
                    uuidGenerator = uuidGenerator,
                    clock = clock,
                    zoneIdProvider = zoneIdProvider,
                    computationDispatcher = computationDispatcher,
                    appointmentEditorSavedState = SavedStateHandleAppointmentEditorSavedState(
                        savedStateHandle,
                    ),
                    appointmentPlannerSavedState = SavedStateHandleAppointmentPlannerSavedState(
                        savedStateHandle,
                    ),
                    appointmentDetailSavedState = SavedStateHandleAppointmentDetailSavedState(
                        savedStateHandle,
                    ),
                )
            }
        }
    }
}
