/*
 * Shows the appointment planner for one navigation destination, either creating an appointment for
 * a client or editing an existing one. The mode starts a planner session on the shared presenter.
 * The presenter's state is then narrowed by forModeOrInactive, so a session that belongs to
 * another client or appointment reads as Inactive. That state reaches AppointmentPlannerScreen,
 * whose callbacks route back into the same presenter methods. When the planner is Inactive and the
 * editor presenter reports a load failure for this mode's request, a standalone failure screen is
 * drawn instead. Close, back and an accepted selection all end by calling onFinished.
 */
package app.velvitix.feature.appointments.ui

import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarTextButton
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.appointments.data.AppointmentEditorRequest

@Composable
fun AppointmentPlannerDestination(
    plannerPresenter: AppointmentPlannerPresenter,
    editorPresenter: AppointmentEditorPresenter,
    mode: AppointmentPlannerDestinationMode,
    onFinished: () -> Unit,
    onEditDay: (ScheduleDate) -> Unit,
    onOpenWorkSchedule: () -> Unit,
) {
    // Keyed on mode, so a new mode starts a new session, while recompositions with the same mode
    // leave the running session alone.
    LaunchedEffect(mode) {
        when (mode) {
            is AppointmentPlannerDestinationMode.CreateForClient ->
                plannerPresenter.activateNewAppointmentPlanner(
                    mode.clientId,
                    mode.selectedDay,
                    mode.allowsPackageBilling,
                    mode.allowsSeriesCreation,
                )
            is AppointmentPlannerDestinationMode.Edit ->
                plannerPresenter.activateEditAppointmentPlanner(
                    mode.appointmentId,
                    mode.allowsPackageBilling,
                    mode.allowsSeriesCreation,
                )
        }
    }
    // Remembered per mode, so switching mode resets the flag to false and the next resume only
    // arms it again instead of reloading.
    var returnedFromRouteCleanup by remember(mode) { mutableStateOf(false) }
    // The first resume only arms the flag; later resumes reload the planner.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (returnedFromRouteCleanup) {
            plannerPresenter.reloadAppointmentPlanner()
        } else {
            returnedFromRouteCleanup = true
        }
    }

    // A null presenter state counts as Inactive, as does a session opened for a different client
    // or appointment, so this destination never shows another session's data.
    val plannerState = forModeOrInactive(
        state = plannerPresenter.appointmentPlannerState.collectAsStateWithLifecycle().value
            ?: AppointmentPlannerUiState.Inactive,
        mode = mode,
    )
    val editorStateValue = editorPresenter.appointmentEditorState.collectAsStateWithLifecycle()
    // A failure counts only when its request equals this mode's request; for example, a LoadFailed
    // for AppointmentEditorRequest.Edit(42) is ignored while the mode is CreateForClient.
    val editorFailure = (editorStateValue.value as? AppointmentEditorUiState.LoadFailed)
        ?.takeIf { it.request == mode.editorRequest }

    val acceptedSelection = (plannerState as? AppointmentPlannerUiState.Ready)
        ?.acceptedSelection
    // Runs once for each new accepted selection or mode. onFinished fires only when the presenter
    // reports the selection as consumed, so a false result keeps the destination open.
    LaunchedEffect(mode, acceptedSelection) {
        if (
            acceptedSelection != null &&
            plannerPresenter.consumeAppointmentPlannerSelection(acceptedSelection)
        ) {
            onFinished()
        }
    }

    // Shared by the back handler, the close buttons and the failure screen, so every way out
    // clears the planner session before leaving.
    val closePlanner = {
        plannerPresenter.closeAppointmentPlanner()
        onFinished()
    }
    BackHandler(onBack = closePlanner)

    // A Loading, Ready or LoadFailed planner state for this mode takes precedence over an editor
    // failure. The early return skips the normal planner screen.
    if (plannerState is AppointmentPlannerUiState.Inactive && editorFailure != null) {
        AppointmentPlannerEditorFailure(
            failure = editorFailure.failure,
            onClose = closePlanner,
            onRetry = plannerPresenter::retryAppointmentPlanner,
        )
        return
    }

    val locale = LocalLocale.current.platformLocale
    // Follows the device's 12/24-hour setting rather than the locale, and is read again on each
    // recomposition.
    val is24Hour = DateFormat.is24HourFormat(LocalContext.current)
    AppointmentPlannerScreen(
        state = plannerState,
        locale = locale,
        is24Hour = is24Hour,
        callbacks = AppointmentPlannerScreenCallbacks(
            onClose = closePlanner,
            onRetryLoad = plannerPresenter::retryAppointmentPlanner,
            onTick = plannerPresenter::tickAppointmentPlanner,
            onChooseNearestTime = plannerPresenter::chooseAppointmentPlannerNearestTime,
            onSelectDate = plannerPresenter::selectAppointmentPlannerDate,
            onStep = plannerPresenter::stepAppointmentPlanner,
            onSetMonthExpanded = plannerPresenter::setAppointmentPlannerMonthExpanded,
            onChangeDuration = plannerPresenter::changeAppointmentPlannerDuration,
            onSelectStart = plannerPresenter::selectAppointmentPlannerStart,
            onSelectStartTime = plannerPresenter::selectAppointmentPlannerStartTime,
            onConfirm = plannerPresenter::confirmAppointmentPlanner,
            onEditDay = onEditDay,
            onOpenWorkSchedule = onOpenWorkSchedule,
        ),
    )
}

/**
 * Full-screen fallback with its own toolbar, used when the planner has no session for this mode
 * but the editor failed to load. Retry goes to the planner presenter, not the editor presenter.
 */
@Composable
private fun AppointmentPlannerEditorFailure(
    failure: AppointmentEditorLoadFailure,
    onClose: () -> Unit,
    onRetry: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = PlannerMaxWidth)
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(
                    WindowInsetsSides.Horizontal + WindowInsetsSides.Top + WindowInsetsSides.Bottom,
                )),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The toolbar row is at least 56 dp tall. The close button sits on the left and the
            // title takes the remaining weighted width.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = VelvitixSpacing.small),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                VelvitixToolbarTextButton(title = "Закрыть", onClick = onClose)
                Text(
                    text = "Планировщик",
                    modifier = Modifier.weight(1f).semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // Fixed trailing space that offsets the leading close button, so the centered
                // title sits closer to the row's middle.
                Spacer(Modifier.width(64.dp))
            }
            AppointmentEditorLoadFailureContent(
                failure = failure,
                onRetry = onRetry,
            )
        }
    }
}

/**
 * Every non-Inactive state goes through the same request check. For example, a Ready state for an
 * Edit session of appointment 7 is returned as is while the mode is Edit(7), but becomes Inactive
 * under Edit(8) or CreateForClient.
 */
private fun forModeOrInactive(
    state: AppointmentPlannerUiState,
    mode: AppointmentPlannerDestinationMode,
): AppointmentPlannerUiState = when (state) {
    AppointmentPlannerUiState.Inactive -> state
    is AppointmentPlannerUiState.Loading ->
        if (state.request.matches(mode)) state else AppointmentPlannerUiState.Inactive
    is AppointmentPlannerUiState.Ready ->
        if (state.request.matches(mode)) state else AppointmentPlannerUiState.Inactive
    is AppointmentPlannerUiState.LoadFailed ->
        if (state.request.matches(mode)) state else AppointmentPlannerUiState.Inactive
}

/**
 * True only when the session kind matches the mode kind and its identifier is equal: clientId for
 * create, appointmentId for edit.
 */
private fun AppointmentPlannerRequest.matches(mode: AppointmentPlannerDestinationMode): Boolean =
    when (mode) {
        is AppointmentPlannerDestinationMode.CreateForClient ->
            editorSession is AppointmentPlannerEditorSession.Create &&
                editorSession.clientId == mode.clientId
        is AppointmentPlannerDestinationMode.Edit ->
            editorSession is AppointmentPlannerEditorSession.Edit &&
                editorSession.appointmentId == mode.appointmentId
    }

private val AppointmentPlannerDestinationMode.editorRequest: AppointmentEditorRequest
    get() = when (this) {
        is AppointmentPlannerDestinationMode.CreateForClient ->
            AppointmentEditorRequest.CreateForClient(clientId)
        is AppointmentPlannerDestinationMode.Edit ->
            AppointmentEditorRequest.Edit(appointmentId)
    }

/**
 * Upper width bound for the failure column, which stays centered by the surrounding Box on wide
 * screens.
 */
private val PlannerMaxWidth = 840.dp
