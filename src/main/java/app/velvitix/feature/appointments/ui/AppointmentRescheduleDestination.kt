/*
 * Composes the screen for rescheduling one appointment by combining two presenters: the reschedule
 * presenter drives loading, saving, completion and dialogs, while the planner presenter supplies
 * the date and time picker. Planner state is shown only when it belongs to an edit session for the
 * same appointment id; otherwise the planner screen gets Inactive. A LoadFailed reschedule state
 * swaps the planner for a failure panel. A Ready state can stack an overlay dialog and a
 * full-screen saving blocker on top. The flow starts with activation in a LaunchedEffect and ends
 * when the presenter confirms that a saved id was consumed, or when finish closes it.
 */
package app.velvitix.feature.appointments.ui

import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import java.time.Instant
import java.util.UUID

/**
 * Back, the planner close button and the failure close button all call the same finish routine.
 * Save completion is the one exit that calls onFinished without calling
 * closeAppointmentReschedule.
 */
@Composable
fun AppointmentRescheduleDestination(
    reschedulePresenter: AppointmentReschedulePresenter,
    plannerPresenter: AppointmentPlannerPresenter,
    appointmentId: UUID,
    onFinished: () -> Unit,
    onEditDay: (ScheduleDate) -> Unit,
    onOpenWorkSchedule: () -> Unit,
    allowsSeriesCreation: Boolean = true
) {
    val reschedule by reschedulePresenter.appointmentRescheduleState.collectAsStateWithLifecycle()
    val planner by plannerPresenter.appointmentPlannerState.collectAsStateWithLifecycle()
    // A null or Inactive planner maps to Inactive. Each other state passes through only when its
    // session edits this appointmentId. For example, a Ready state whose session is not an Edit,
    // or whose id differs, becomes Inactive, so the screen never shows another editor's picks.
    val plannerForAppointment = when (planner) {
        null, AppointmentPlannerUiState.Inactive -> AppointmentPlannerUiState.Inactive
        is AppointmentPlannerUiState.Loading ->
            (planner as? AppointmentPlannerUiState.Loading)?.takeIfSameAppointment(appointmentId)
                ?: AppointmentPlannerUiState.Inactive
        is AppointmentPlannerUiState.LoadFailed ->
            (planner as? AppointmentPlannerUiState.LoadFailed)?.takeIfSameAppointment(appointmentId)
                ?: AppointmentPlannerUiState.Inactive
        is AppointmentPlannerUiState.Ready ->
            (planner as? AppointmentPlannerUiState.Ready)?.takeIfSameAppointment(appointmentId)
                ?: AppointmentPlannerUiState.Inactive
    }
    // Only a Ready reschedule state carries a saved id, overlay and saving flag. In Inactive,
    // Loading and LoadFailed these are null, so no completion, dialog or blocker runs.
    val readyState = reschedule as? AppointmentRescheduleUiState.Ready
    val savedAppointmentId = readyState?.savedAppointmentId
    // This is keyed on both arguments, so a new appointment id or a change in series permission
    // activates the presenter again with the new values.
    LaunchedEffect(appointmentId, allowsSeriesCreation) {
        reschedulePresenter.activateAppointmentReschedule(appointmentId, allowsSeriesCreation)
    }
    // Skip the first ON_RESUME so the initial load isn't duplicated; later
    // resumes reload the planner.
    var observedPlannerResume by remember(appointmentId) { mutableStateOf(false) }
    // The flag is remembered per appointmentId, so switching to another appointment resets it and
    // skips that appointment's first resume as well.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (observedPlannerResume) plannerPresenter.reloadAppointmentPlanner() else observedPlannerResume = true
    }
    // This effect restarts whenever a new saved id appears. onFinished fires only if the presenter
    // reports that it consumed that key, so a false result leaves the screen open.
    LaunchedEffect(appointmentId, savedAppointmentId) {
        if (savedAppointmentId != null) {
            val completionKey = savedAppointmentId
            if (reschedulePresenter.consumeAppointmentRescheduleSaved(completionKey)) onFinished()
        }
    }

    // Closing is refused while a save is in flight, so the user cannot leave mid-save. Otherwise
    // the presenter is told to close before the caller's onFinished runs.
    fun finish() {
        if (readyState?.isSaving == true) return
        reschedulePresenter.closeAppointmentReschedule()
        onFinished()
    }

    // The handler is always enabled, so back is intercepted even while saving. In that case finish
    // returns early and back does nothing.
    BackHandler { finish() }
    // Inactive, Loading and Ready all render the planner screen. Only LoadFailed replaces it.
    when (val current = reschedule) {
        is AppointmentRescheduleUiState.LoadFailed ->
            AppointmentRescheduleFailureContent(
                failure = current.failure,
                onClose = ::finish,
                onRetry = reschedulePresenter::retryAppointmentReschedule
            )
        AppointmentRescheduleUiState.Inactive,
        is AppointmentRescheduleUiState.Loading,
        is AppointmentRescheduleUiState.Ready -> {
            // The locale and the 24-hour preference are read from the current composition on each
            // pass, so configuration changes are picked up on recomposition.
            val locale = LocalLocale.current.platformLocale
            val is24HourFormat = DateFormat.is24HourFormat(LocalContext.current)
            // The planner screen is reused with reschedule copy and callbacks.
            AppointmentPlannerScreen(
                state = plannerForAppointment,
                locale = locale,
                is24Hour = is24HourFormat,
                callbacks = AppointmentPlannerScreenCallbacks(
                    onClose = ::finish,
                    onRetryLoad = plannerPresenter::retryAppointmentPlanner,
                    onTick = plannerPresenter::tickAppointmentPlanner,
                    onChooseNearestTime =
                        plannerPresenter::chooseAppointmentPlannerNearestTime,
                    onSelectDate = plannerPresenter::selectAppointmentPlannerDate,
                    onStep = plannerPresenter::stepAppointmentPlanner,
                    onSetMonthExpanded =
                        plannerPresenter::setAppointmentPlannerMonthExpanded,
                    onChangeDuration = plannerPresenter::changeAppointmentPlannerDuration,
                    onSelectStart = plannerPresenter::selectAppointmentPlannerStart,
                    onSelectStartTime = plannerPresenter::selectAppointmentPlannerStartTime,
                    onConfirm = plannerPresenter::confirmAppointmentPlanner,
                    onEditDay = onEditDay,
                    onOpenWorkSchedule = onOpenWorkSchedule
                ),
                titleText = "Перенести запись",
                continueText = "Перенести на"
            )
        }
    }
    (readyState?.overlay)?.let { overlay ->
        when (overlay) {
            // None means Ready but no dialog open. A null overlay, outside Ready, is skipped by
            // the let before reaching this when.
            AppointmentRescheduleOverlay.None -> Unit
            is AppointmentRescheduleOverlay.OverlapWarning -> {
                // The formatter uses the overlay's display zone rather than the device zone, so
                // the times shown match the zone the pending start was computed in.
                val overlayLocale = LocalLocale.current.platformLocale
                val formatter = AppointmentEditorFormatter(
                    locale = overlayLocale,
                    zoneId = overlay.displayZoneId,
                    timeOfDay = systemTimeOfDayFormat(
                        locale = overlayLocale,
                        is24Hour = DateFormat.is24HourFormat(LocalContext.current)
                    )
                )
                // The draft interval is the pending start plus the pending duration in minutes,
                // formatted as one summary line. Cancel only dismisses the overlay, while confirm
                // asks the presenter to proceed despite the overlap.
                AppointmentOverlapDialog(
                    scheduleTitle = "Новое время",
                    confirmTitle = "Перенести всё равно",
                    draftInterval = formatter.scheduleSummary(
                        startsAt = overlay.pendingStartsAt,
                        durationMinutes = overlay.pendingDurationMinutes
                    ),
                    warnings = overlay.warnings,
                    formatter = formatter,
                    onCancel = reschedulePresenter::dismissAppointmentRescheduleOverlay,
                    onConfirm = reschedulePresenter::confirmAppointmentRescheduleOverlap,
                    testTagPrefix = "appointment-reschedule-overlap"
                )
            }
            is AppointmentRescheduleOverlay.ScopeChoice -> {
                // The dialog is shown in reschedule mode with the count of following series items.
                // Single and following choices go to separate presenter calls, and cancel
                // dismisses the overlay.
                AppointmentSeriesScopeDialog(
                    isReschedule = true,
                    followingCount = overlay.followingCount,
                    onSingle = reschedulePresenter::chooseAppointmentRescheduleSingleScope,
                    onFollowing = reschedulePresenter::chooseAppointmentRescheduleFollowingScope,
                    onCancel = reschedulePresenter::dismissAppointmentRescheduleOverlay
                )
            }
            is AppointmentRescheduleOverlay.SeriesOverlapWarning -> {
                // The formatter is built the same way as in the single overlap case, using this
                // overlay's zone and the system time-of-day format.
                val overlayLocale = LocalLocale.current.platformLocale
                val formatter = AppointmentEditorFormatter(
                    locale = overlayLocale,
                    zoneId = overlay.displayZoneId,
                    timeOfDay = systemTimeOfDayFormat(
                        locale = overlayLocale,
                        is24Hour = DateFormat.is24HourFormat(LocalContext.current)
                    )
                )
                // Resources are captured here because the dayTitle lambda runs outside
                // composition, where stringResource cannot be called.
                val resources = LocalResources.current
                // The skip button is offered only when the overlay carries a skip-conflicting
                // confirmation. The move-all and skip titles embed totalCount and skippedCount
                // through plural-capable string resources.
                AppointmentSeriesConflictDialog(
                    days = overlay.days,
                    totalCount = overlay.totalCount,
                    hasSkipAction = overlay.skipConflictingConfirmation != null,
                    startsAt = overlay.pendingStartsAt,
                    durationMinutes = overlay.pendingDurationMinutes,
                    formatter = formatter,
                    testTag = "appointment-series-reschedule-warning",
                    createAllTitle = stringResource(
                        R.string.appointment_series_reschedule_move_all,
                        overlay.totalCount
                    ),
                    skipTitle = stringResource(
                        R.string.appointment_series_reschedule_skip_conflicting,
                        overlay.skippedCount
                    ),
                    onCreateAll = reschedulePresenter::moveAllAppointmentRescheduleSeriesDates,
                    onSkipConflicting = reschedulePresenter::skipConflictingAppointmentRescheduleSeriesDates,
                    onCancel = reschedulePresenter::dismissAppointmentRescheduleOverlay,
                    message = stringResource(R.string.appointment_series_reschedule_conflict_message),
                    dayTitle = { startsAt: Instant ->
                        formatter.weekdayDate(startsAt).let { date ->
                            if (startsAt == overlay.pendingStartsAt) {
                                // The day whose start equals the pending start is labelled as this
                                // appointment. For example, if it is one of three conflict days,
                                // only that one gets the extra wording.
                                resources.getString(
                                    R.string.appointment_series_reschedule_conflict_day_this,
                                    date
                                )
                            } else {
                                // All other conflicting days show just the formatted weekday and
                                // date.
                                date
                            }
                        }
                    },
                    createAllTestTag = "appointment-series-reschedule-warning-move-all",
                    skipTestTag = "appointment-series-reschedule-warning-skip",
                    cancelTestTag = "appointment-series-reschedule-warning-cancel"
                )
            }
            is AppointmentRescheduleOverlay.Error -> {
                // Both the confirm button and an outside dismiss route to the same dismiss call.
                // The error leaves reschedule open, so the user can pick another time.
                VelvitixConfirmationDialog(
                    title = "Не удалось перенести",
                    message = overlay.message,
                    actions = listOf(
                        VelvitixConfirmationDialogAction(
                            title = "Понятно",
                            style = VelvitixConfirmationDialogActionStyle.PRIMARY,
                            testTag = "appointment-reschedule-error-confirm",
                            onClick = reschedulePresenter::dismissAppointmentRescheduleOverlay
                        )
                    ),
                    onDismiss = reschedulePresenter::dismissAppointmentRescheduleOverlay,
                    modifier = Modifier.testTag("appointment-reschedule-error")
                )
            }
        }
    }
    // The blocker is composed after the planner and dialogs so it sits above the planner. Its
    // pointer loop consumes every change of every event for as long as it is shown, so taps never
    // reach the content beneath. The polite live region announces the saving state to
    // accessibility services.
    if (readyState?.isSaving == true) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach(PointerInputChange::consume) } }
                .semantics {
                    contentDescription = "Сохраняем перенос"
                    liveRegion = LiveRegionMode.Polite
                }
                .testTag("appointment-reschedule-saving"),
            contentAlignment = Alignment.Center
        ) { CircularProgressIndicator() }
    }
}

/**
 * This is shown in place of the planner when loading the appointment fails. The wording is chosen
 * per failure kind, and a close button is always present.
 */
@Composable
private fun AppointmentRescheduleFailureContent(
    failure: AppointmentRescheduleLoadFailure,
    onClose: () -> Unit,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(VelvitixSpacing.xLarge)
            .testTag("appointment-reschedule-load-failure"),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.large),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = when (failure) {
                AppointmentRescheduleLoadFailure.NOT_FOUND -> "Запись больше недоступна."
                AppointmentRescheduleLoadFailure.NOT_EDITABLE -> "Эту запись уже нельзя перенести."
                AppointmentRescheduleLoadFailure.READ_FAILED -> "Не удалось загрузить запись"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center
        )
        // Retry is offered only for a read failure. A missing appointment or one that can no
        // longer be edited cannot be fixed by reloading, so only close is offered.
        if (failure == AppointmentRescheduleLoadFailure.READ_FAILED) {
            Button(
                onClick = onRetry,
                modifier = Modifier.testTag("appointment-reschedule-retry")
            ) { Text("Повторить") }
        }
        Button(
            onClick = onClose,
            modifier = Modifier.testTag("appointment-reschedule-close")
        ) { Text("Закрыть") }
    }
}

/**
 * This returns the state itself when its session edits the given appointment, and Inactive
 * otherwise. The same check is repeated for LoadFailed and Ready because each subtype is matched
 * separately in the caller.
 */
private fun AppointmentPlannerUiState.Loading.takeIfSameAppointment(
    appointmentId: UUID
): AppointmentPlannerUiState =
    takeIf { it.request.editorSession.isSameAppointment(appointmentId) }
        ?: AppointmentPlannerUiState.Inactive

private fun AppointmentPlannerUiState.LoadFailed.takeIfSameAppointment(
    appointmentId: UUID
): AppointmentPlannerUiState =
    takeIf { it.request.editorSession.isSameAppointment(appointmentId) }
        ?: AppointmentPlannerUiState.Inactive

private fun AppointmentPlannerUiState.Ready.takeIfSameAppointment(
    appointmentId: UUID
): AppointmentPlannerUiState =
    takeIf { it.request.editorSession.isSameAppointment(appointmentId) }
        ?: AppointmentPlannerUiState.Inactive

/**
 * Only Edit sessions can match. Any other session kind is treated as a different appointment,
 * whatever it holds.
 */
private fun AppointmentPlannerEditorSession.isSameAppointment(
    appointmentId: UUID
): Boolean = this is AppointmentPlannerEditorSession.Edit && this.appointmentId == appointmentId
