/*
 * Connects a SchedulingPresenter to the scheduling screens: each destination collects one
 * presenter state flow with lifecycle awareness and passes user actions straight to presenter
 * methods. The editor destinations open a presenter session in a LaunchedEffect keyed on their
 * target. They watch the Ready state for a saved or completed flag, ask the presenter to consume
 * it, and call onFinished only when that returns true. Back presses and the close action go
 * through the presenter's deactivate call, whose Boolean result decides whether navigation
 * happens. The editors get locale and 24-hour format from schedulingPresentationContext; the
 * calendar day screen instead relies on CalendarLifecycleEffect.
 */
package app.velvitix.feature.scheduling.ui

import android.content.Context
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.Instant
import java.util.UUID

/**
 * Read-only view of the work schedule; navigation actions are passed through unchanged and only
 * retry reaches the presenter.
 */
@Composable
fun WorkScheduleDestination(
    presenter: SchedulingPresenter,
    onBack: () -> Unit,
    onConfigure: () -> Unit,
    onAddVersion: () -> Unit,
    onEditFutureVersion: (UUID) -> Unit,
    modifier: Modifier = Modifier
) {
    // Besides supplying the formatting arguments, this call pushes the current locale and clock
    // format into the presenter on every composition and resume.
    val presentation = schedulingPresentationContext(presenter)
    val state by presenter.workScheduleState.collectAsStateWithLifecycle()
    WorkScheduleScreen(
        state = state,
        locale = presentation.locale,
        is24Hour = presentation.is24Hour,
        onBack = onBack,
        onRetry = presenter::retryWorkSchedule,
        onConfigure = onConfigure,
        onAddVersion = onAddVersion,
        onEditFutureVersion = onEditFutureVersion,
        modifier = modifier
    )
}

/**
 * Editor for a work schedule version: a null replacingVersionId creates a new version, a non-null
 * one edits that future version.
 */
@Composable
fun WorkScheduleEditorDestination(
    presenter: SchedulingPresenter,
    replacingVersionId: UUID?,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier
) {
    val presentation = schedulingPresentationContext(presenter)
    // Keyed only on replacingVersionId, so recompositions do not reopen the session; a different
    // id starts a new one.
    LaunchedEffect(replacingVersionId) {
        if (replacingVersionId == null) {
            presenter.activateNewWorkScheduleVersion()
        } else {
            presenter.activateFutureWorkScheduleVersion(replacingVersionId)
        }
    }
    val state by presenter.workScheduleEditorState.collectAsStateWithLifecycle()
    // Null for every non-Ready state and for a Ready state that has not been saved, so the effect
    // below does nothing then.
    val savedVersionId = (state as? WorkScheduleEditorUiState.Ready)?.savedVersionId
    // Reruns when the saved id appears or changes; onFinished fires only if
    // consumeWorkScheduleSave reports true for that id.
    LaunchedEffect(replacingVersionId, savedVersionId) {
        if (savedVersionId != null && presenter.consumeWorkScheduleSave(savedVersionId)) {
            onFinished()
        }
    }
    // When deactivateWorkScheduleEditor returns false, the back press is still consumed, so the
    // screen stays open.
    BackHandler {
        if (presenter.deactivateWorkScheduleEditor()) onFinished()
    }
    WorkScheduleEditorScreen(
        state = state,
        locale = presentation.locale,
        is24Hour = presentation.is24Hour,
        onClose = {
            if (presenter.deactivateWorkScheduleEditor()) onFinished()
        },
        onRetryLoad = presenter::retryWorkScheduleEditor,
        onEffectiveDateChange = presenter::updateWorkScheduleEffectiveDate,
        onDayEnabledChange = presenter::updateWorkScheduleDayEnabled,
        onIntervalStartChange = presenter::updateWorkScheduleIntervalStart,
        onIntervalEndChange = presenter::updateWorkScheduleIntervalEnd,
        onRequestMakeEndEditable = presenter::makeWorkScheduleIntervalEndEditable,
        onAddInterval = presenter::addWorkScheduleInterval,
        onDeleteInterval = presenter::deleteWorkScheduleInterval,
        onSave = presenter::saveWorkSchedule,
        onConfirmConflicts = presenter::confirmWorkScheduleConflicts,
        onDismissConflicts = presenter::dismissWorkScheduleConflicts,
        modifier = modifier
    )
}

/**
 * Unlike the editors, this screen does not use schedulingPresentationContext;
 * CalendarLifecycleEffect reads locale and clock format itself.
 */
@Composable
fun CalendarDayDestination(
    presenter: SchedulingPresenter,
    onOpenWorkSchedule: () -> Unit,
    onEditDay: (ScheduleDate) -> Unit,
    onCreateAppointment: (ScheduleDate) -> Unit,
    onCreateAppointmentAt: (ScheduleDate, Instant) -> Unit,
    onCreateEvent: (ScheduleDate) -> Unit,
    appointmentCallbacks: CalendarAppointmentCallbacks,
    onOpenEvent: (UUID) -> Unit,
    modifier: Modifier = Modifier
) {
    CalendarLifecycleEffect(presenter)
    val state by presenter.calendarDayState.collectAsStateWithLifecycle()
    CalendarDayScreen(
        state = state,
        onRetry = presenter::retryCalendarDay,
        onToday = presenter::selectCalendarToday,
        onSelectDate = presenter::selectCalendarDate,
        onMoveWeek = presenter::moveCalendarByWeeks,
        onMoveMonth = presenter::moveCalendarByMonths,
        onCalendarExpandedChange = presenter::setCalendarExpanded,
        onMarkExpansionFirstRevealShown = presenter::markCalendarExpansionFirstRevealShown,
        onOpenWorkSchedule = onOpenWorkSchedule,
        onEditDay = onEditDay,
        onCreateAppointment = onCreateAppointment,
        onCreateAppointmentAt = onCreateAppointmentAt,
        onCreateEvent = onCreateEvent,
        appointmentCallbacks = appointmentCallbacks,
        onOpenEvent = onOpenEvent,
        modifier = modifier
    )
}

// Keeps the calendar in sync while the screen is at least started; restarts when locale or clock format change.
@Composable
fun CalendarLifecycleEffect(presenter: SchedulingPresenter) {
    val configurationContext = LocalContext.current
    val configuration = LocalConfiguration.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Only the first, most preferred locale of the configuration is used.
    val locale = configuration.locales[0]
    val is24Hour = DateFormat.is24HourFormat(configurationContext)
    // Any change in these four keys cancels the running coroutine and starts a new one with the
    // new values.
    LaunchedEffect(presenter, lifecycleOwner, locale, is24Hour) {
        // runCalendarTicking is cancelled when the lifecycle drops below STARTED and launched
        // again each time it returns to STARTED.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            runCalendarTicking(
                presenter = presenter,
                locale = locale,
                is24Hour = is24Hour
            )
        }
    }
}


/**
 * Editor for a single day's override of the work schedule, opened for targetDate.
 */
@Composable
fun ScheduleDayOverrideDestination(
    presenter: SchedulingPresenter,
    targetDate: ScheduleDate,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier
) {
    val presentation = schedulingPresentationContext(presenter)
    // Reopens the override session only when targetDate changes, not on each recomposition.
    LaunchedEffect(targetDate) {
        presenter.activateScheduleDayOverride(targetDate)
    }
    val state by presenter.scheduleDayOverrideEditorState.collectAsStateWithLifecycle()
    // True only for a Ready state with isSaved set; Loading, error or null states all give false.
    val isSaved = (state as? ScheduleDayOverrideEditorUiState.Ready)?.isSaved == true
    // onFinished fires only when consumeScheduleDayOverrideSave returns true after a save is seen.
    LaunchedEffect(targetDate, isSaved) {
        if (isSaved && presenter.consumeScheduleDayOverrideSave()) {
            onFinished()
        }
    }
    // Same gate as the close button, so back and close behave the same way.
    BackHandler {
        if (presenter.deactivateScheduleDayOverride()) onFinished()
    }
    ScheduleDayOverrideScreen(
        state = state,
        locale = presentation.locale,
        is24Hour = presentation.is24Hour,
        onClose = {
            if (presenter.deactivateScheduleDayOverride()) onFinished()
        },
        onRetryLoad = presenter::retryScheduleDayOverride,
        onModeChange = presenter::updateScheduleDayOverrideMode,
        onIntervalStartChange = presenter::updateScheduleDayOverrideIntervalStart,
        onIntervalEndChange = presenter::updateScheduleDayOverrideIntervalEnd,
        onRequestMakeEndEditable = presenter::makeScheduleDayOverrideIntervalEndEditable,
        onAddInterval = presenter::addScheduleDayOverrideInterval,
        onDeleteInterval = presenter::deleteScheduleDayOverrideInterval,
        onSave = presenter::saveScheduleDayOverride,
        onConfirmConflicts = presenter::confirmScheduleDayOverrideConflicts,
        onDismissConflicts = presenter::dismissScheduleDayOverrideConflicts,
        modifier = modifier
    )
}

/**
 * Editor for a calendar block; the request decides between creating a block on a given date and
 * editing an existing one by id.
 */
@Composable
fun CalendarBlockEditorDestination(
    presenter: SchedulingPresenter,
    request: CalendarBlockEditorRequest,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier
) {
    val presentation = schedulingPresentationContext(presenter)
    // Keyed on the request, so switching from Create to Edit, or to another id, opens a new
    // session.
    LaunchedEffect(request) {
        when (request) {
            is CalendarBlockEditorRequest.Create ->
                presenter.activateNewCalendarBlock(request.initialDate)
            is CalendarBlockEditorRequest.Edit ->
                presenter.activateCalendarBlock(request.calendarBlockId)
        }
    }
    val state by presenter.calendarBlockEditorState.collectAsStateWithLifecycle()
    // Saving and deleting both end the editor; a non-Ready state becomes null, and null == true
    // gives false.
    val completed = (state as? CalendarBlockEditorUiState.Ready)?.let {
        it.isSaved || it.isDeleted
    } == true
    // onFinished fires once consumeCalendarBlockCompletion reports true for a save or delete that
    // has been seen.
    LaunchedEffect(request, completed) {
        if (completed && presenter.consumeCalendarBlockCompletion()) {
            onFinished()
        }
    }
    // A false result from deactivateCalendarBlockEditor keeps the editor open while still
    // consuming the back press.
    BackHandler {
        if (presenter.deactivateCalendarBlockEditor()) onFinished()
    }
    CalendarBlockEditorScreen(
        state = state,
        locale = presentation.locale,
        is24Hour = presentation.is24Hour,
        onClose = {
            if (presenter.deactivateCalendarBlockEditor()) onFinished()
        },
        onRetryLoad = presenter::retryCalendarBlockEditor,
        onTitleChange = presenter::updateCalendarBlockTitle,
        onAllDayChange = presenter::updateCalendarBlockAllDay,
        onDateChange = presenter::updateCalendarBlockDate,
        onTimeChange = presenter::updateCalendarBlockTime,
        onNoteChange = presenter::updateCalendarBlockNote,
        onSave = presenter::saveCalendarBlock,
        onConfirmConflicts = presenter::confirmCalendarBlockConflicts,
        onDismissConflicts = presenter::dismissCalendarBlockConflicts,
        onRequestDelete = presenter::requestCalendarBlockDelete,
        onConfirmDelete = presenter::confirmCalendarBlockDelete,
        onDismissDelete = presenter::dismissCalendarBlockDelete,
        modifier = modifier
    )
}

/**
 * One minute in milliseconds.
 */
private const val CALENDAR_TICK_INTERVAL_MILLIS = 60_000L

// Reads locale and clock format on every composition and again on each resume, pushing them to the presenter.
@Composable
private fun schedulingPresentationContext(
    presenter: SchedulingPresenter
): SchedulingPresentationContext {
    val context = LocalContext.current
    val presentation = currentSchedulingPresentationContext(context)
    // The holder survives recomposition but is recreated if the Context changes, so values from
    // one context never carry over to another.
    val latestPresentation = remember(context) {
        mutableStateOf(presentation)
    }
    // SideEffect runs after each successful composition, so the presenter is updated only with
    // values from a committed frame.
    SideEffect {
        latestPresentation.value = presentation
        presenter.updatePresentationContext(
            locale = presentation.locale,
            is24Hour = presentation.is24Hour
        )
    }
    // DateFormat.is24HourFormat reads system settings, not the Compose configuration. A change
    // made while the app was paused may therefore not cause recomposition, so both values are read
    // again on each resume.
    LifecycleResumeEffect(presenter, context) {
        val resumedPresentation = currentSchedulingPresentationContext(context)
        latestPresentation.value = resumedPresentation
        presenter.updatePresentationContext(
            locale = resumedPresentation.locale,
            is24Hour = resumedPresentation.is24Hour
        )
        // Nothing needs undoing on pause or dispose; the block is empty because
        // LifecycleResumeEffect requires it.
        onPauseOrDispose { }
    }
    // Reading the state here makes the caller recompose after a resume update. For example, a
    // switch from 12-hour to 24-hour sets is24Hour to true on resume, the caller recomposes, and
    // SideEffect pushes the new value again.
    return latestPresentation.value
}

/**
 * Reads from the Context's resources rather than from LocalConfiguration, so it can also run
 * outside composition in the resume callback.
 */
private fun currentSchedulingPresentationContext(context: Context): SchedulingPresentationContext {
    val locale = context.resources.configuration.locales[0]
    val is24Hour = DateFormat.is24HourFormat(context)
    return SchedulingPresentationContext(locale = locale, is24Hour = is24Hour)
}
