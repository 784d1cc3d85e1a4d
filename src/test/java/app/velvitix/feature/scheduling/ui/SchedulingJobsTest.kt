package app.velvitix.feature.scheduling.ui

import android.app.Application
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.DayAvailabilityState
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.scheduling.SchedulingTestStore
import app.velvitix.feature.scheduling.domain.CalendarAgendaItemProjection
import java.time.Instant
import java.time.LocalTime
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The scheduling jobs S1–S5 through the SchedulingViewModel and Room. Today is Monday 3 March 2025, 10:00 in Moscow. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SchedulingJobsTest {
    private val store = SchedulingTestStore()
    private val viewModel = store.viewModel()

    @After
    fun close() = store.close()

    @Test
    fun calendarMovesByDayWeekAndMonthAndItsNowTicks() = store.onMain {
        store.keepCollecting(viewModel.calendarDayState)
        val first = calendar { it.selectedDate == date(3) }
        assertEquals(7, first.projection.weekDays.size)
        assertTrue(first.projection.monthGrid.any { it.day.date == date(31) && it.isInVisibleMonth })

        viewModel.moveCalendarByWeeks(1)
        calendar { it.selectedDate == date(10) }
        viewModel.moveCalendarByMonths(1)
        calendar { it.selectedDate == ScheduleDate.createOrNull(2025, 4, 10) }
        viewModel.selectCalendarDate(date(5))
        calendar { it.selectedDate == date(5) }
        viewModel.selectCalendarToday()
        calendar { it.selectedDate == date(3) }

        // The destination's ticking loop: one minute later the calendar's now has moved on.
        val ticker = StandardTestDispatcher()
        val tickerScope = CoroutineScope(ticker)
        tickerScope.launch { runCalendarTicking(viewModel, Locale.forLanguageTag("ru-RU"), is24Hour = true) }
        ticker.scheduler.runCurrent()
        store.clock.now = store.clock.now.plusSeconds(60)
        ticker.scheduler.advanceTimeBy(60_001)
        calendar { it.now == store.clock.now }
        tickerScope.cancel()
    }

    @Test
    fun firstScheduleIsSetThenAFutureVersionIsSavedPastItsConflictWarning() = store.onMain {
        store.keepCollecting(viewModel.workScheduleState, viewModel.calendarDayState)
        store.await(viewModel.workScheduleState) { it == WorkScheduleUiState.Unconfigured }
        val currentId = configureStandardSchedule()
        store.await(viewModel.workScheduleState) { (it as? WorkScheduleUiState.Content)?.currentVersion?.id == currentId }
        calendar { it.projection.selectedDay.availability?.state == DayAvailabilityState.AVAILABLE }

        // From Monday 10 March Wednesdays end at 13:00, and a Wednesday appointment at 15:00 is outside.
        store.addAppointment(at(12, 15))
        viewModel.activateNewWorkScheduleVersion()
        val editor = editor { it.draft.effectiveFrom == date(4) }
        viewModel.updateWorkScheduleEffectiveDate(date(10))
        val wednesday = editor.draft.days.first { it.weekday == ScheduleWeekday.WEDNESDAY }.intervals.single()
        viewModel.updateWorkScheduleIntervalEnd(ScheduleWeekday.WEDNESDAY, wednesday.id, 13 * 60)
        editor { it.draft.effectiveFrom == date(10) && it.canSave }
        viewModel.saveWorkSchedule()

        assertTrue(editor { it.conflictDescriptions.isNotEmpty() }.savedVersionId == null)
        viewModel.confirmWorkScheduleConflicts()
        val futureId = editor { it.savedVersionId != null }.savedVersionId!!
        assertTrue(viewModel.consumeWorkScheduleSave(futureId))
        val content = store.await(viewModel.workScheduleState) {
            (it as? WorkScheduleUiState.Content)?.futureVersions?.map { version -> version.id } == listOf(futureId)
        } as WorkScheduleUiState.Content
        assertEquals(currentId, content.currentVersion?.id)
        assertEquals(date(10), content.futureVersions.single().effectiveFrom)
    }

    @Test
    fun futureVersionIsReplacedKeepingItsDate() = store.onMain {
        store.keepCollecting(viewModel.workScheduleState)
        configureStandardSchedule()
        viewModel.activateNewWorkScheduleVersion()
        editor { it.draft.effectiveFrom == date(4) }
        viewModel.updateWorkScheduleEffectiveDate(date(17))
        editor { it.draft.effectiveFrom == date(17) }
        viewModel.saveWorkSchedule()
        val futureId = editor { it.savedVersionId != null }.savedVersionId!!
        viewModel.consumeWorkScheduleSave(futureId)
        store.await(viewModel.workScheduleState) { (it as? WorkScheduleUiState.Content)?.futureVersions?.size == 1 }

        viewModel.activateFutureWorkScheduleVersion(futureId)
        val replacing = editor { it.draft.effectiveFrom == date(17) }
        assertFalse(replacing.allowsEffectiveDateEditing)
        viewModel.updateWorkScheduleDayEnabled(ScheduleWeekday.SATURDAY, true)
        editor { saturday(it).isEnabled }
        viewModel.saveWorkSchedule()
        val replacementId = editor { it.savedVersionId != null }.savedVersionId!!
        viewModel.consumeWorkScheduleSave(replacementId)

        val future = (store.await(viewModel.workScheduleState) {
            (it as? WorkScheduleUiState.Content)?.futureVersions?.map { version -> version.id } == listOf(replacementId)
        } as WorkScheduleUiState.Content).futureVersions.single()
        assertEquals(date(17), future.effectiveFrom)
        assertTrue(future.days.first { it.weekday == ScheduleWeekday.SATURDAY }.isEnabled)
    }

    @Test
    fun dayHoursAreOverriddenWithCustomHoursADayOffAndBackToOrdinary() = store.onMain {
        store.keepCollecting(viewModel.calendarDayState)
        configureStandardSchedule()
        viewModel.selectCalendarDate(date(5))

        val custom = overrideDay(date(5), from = ScheduleDayOverrideMode.ORDINARY) {
            viewModel.updateScheduleDayOverrideMode(ScheduleDayOverrideMode.CUSTOM_HOURS)
            val interval = overrideEditor { it.draft.intervals.isNotEmpty() }.draft.intervals.single()
            viewModel.updateScheduleDayOverrideIntervalEnd(interval.id, 12 * 60)
            overrideEditor { it.draft.intervals.single().endMinute == 12 * 60 }
        }
        assertEquals(at(5, 12), custom.projection.selectedDay.availability!!.freeIntervals.last().endExclusive)

        overrideDay(date(5), from = ScheduleDayOverrideMode.CUSTOM_HOURS) {
            viewModel.updateScheduleDayOverrideMode(ScheduleDayOverrideMode.DAY_OFF)
        }.let { assertEquals(DayAvailabilityState.DAY_OFF, it.projection.selectedDay.availability?.state) }

        overrideDay(date(5), from = ScheduleDayOverrideMode.DAY_OFF) {
            viewModel.updateScheduleDayOverrideMode(ScheduleDayOverrideMode.ORDINARY)
        }.let { assertEquals(at(5, 18), it.projection.selectedDay.availability!!.freeIntervals.last().endExclusive) }
    }

    @Test
    fun calendarBlockIsCreatedEditedAndDeleted() = store.onMain {
        store.keepCollecting(viewModel.calendarDayState)
        viewModel.activateNewCalendarBlock(date(6))
        block { it.draft.startsAt > store.clock.now }
        viewModel.updateCalendarBlockTitle("Врач")
        viewModel.updateCalendarBlockTime(CalendarBlockEditorTemporalField.START, LocalTime.of(14, 0))
        viewModel.updateCalendarBlockTime(CalendarBlockEditorTemporalField.END, LocalTime.of(15, 30))
        block { it.canSave && it.draft.endsAt == at(6, 15, 30) }
        viewModel.saveCalendarBlock()
        block { it.isSaved }
        assertTrue(viewModel.consumeCalendarBlockCompletion())

        viewModel.selectCalendarDate(date(6))
        val event = calendar { ready -> ready.selectedDate == date(6) && events(ready).isNotEmpty() }
            .let { events(it).single() }
        assertEquals(at(6, 14), event.calendarBlock.startsAt)

        viewModel.activateCalendarBlock(event.id)
        block { it.draft.title == "Врач" }
        viewModel.updateCalendarBlockNote("Взять полис")
        block { it.draft.note == "Взять полис" }
        viewModel.saveCalendarBlock()
        block { it.isSaved }
        viewModel.consumeCalendarBlockCompletion()
        calendar { ready -> events(ready).singleOrNull()?.calendarBlock?.note == "Взять полис" }

        viewModel.activateCalendarBlock(event.id)
        block { it.canDelete }
        viewModel.requestCalendarBlockDelete()
        block { it.isDeleteConfirmationVisible }
        viewModel.confirmCalendarBlockDelete()
        block { it.isDeleted }
        viewModel.consumeCalendarBlockCompletion()
        calendar { ready -> ready.selectedDate == date(6) && events(ready).isEmpty() }
        Unit
    }

    /** Saves the standard first schedule (Monday to Friday, 09:00–18:00) from today, as the editor proposes it. */
    private suspend fun configureStandardSchedule(): java.util.UUID {
        viewModel.activateNewWorkScheduleVersion()
        editor { it.draft.effectiveFrom == date(3) && it.canSave }
        viewModel.saveWorkSchedule()
        val id = editor { it.savedVersionId != null }.savedVersionId!!
        assertTrue(viewModel.consumeWorkScheduleSave(id))
        store.awaitScheduleVersions(viewModel, 1)
        return id
    }

    /**
     * Opens the day's override editor, which shows the day's saved [from] mode, edits it, saves and
     * returns the calendar once it shows the saved day.
     */
    private suspend fun overrideDay(
        day: ScheduleDate,
        from: ScheduleDayOverrideMode,
        edit: suspend () -> Unit,
    ): CalendarDayUiState.Ready {
        val before = calendar { it.selectedDate == day }.projection
        viewModel.activateScheduleDayOverride(day)
        overrideEditor { it.draft.targetDate == day && it.draft.mode == from }
        edit()
        overrideEditor { it.canSave }
        val unsaved = viewModel.schedulingSnapshotState.value
        viewModel.saveScheduleDayOverride()
        overrideEditor { it.isSaved }
        assertTrue(viewModel.consumeScheduleDayOverrideSave())
        store.await(viewModel.schedulingSnapshotState) { it is SchedulingSnapshotState.Ready && it != unsaved }
        return calendar { it.selectedDate == day && it.projection != before }
    }

    private fun saturday(state: WorkScheduleEditorUiState.Ready) = state.draft.days.first { it.weekday == ScheduleWeekday.SATURDAY }

    private fun events(ready: CalendarDayUiState.Ready) =
        ready.projection.selectedDay.agenda.filterIsInstance<CalendarAgendaItemProjection.EventItem>()

    private suspend fun calendar(predicate: (CalendarDayUiState.Ready) -> Boolean) =
        store.await(viewModel.calendarDayState) { it is CalendarDayUiState.Ready && predicate(it) } as CalendarDayUiState.Ready

    private suspend fun editor(predicate: (WorkScheduleEditorUiState.Ready) -> Boolean) =
        store.await(viewModel.workScheduleEditorState) { it is WorkScheduleEditorUiState.Ready && predicate(it) }
            as WorkScheduleEditorUiState.Ready

    private suspend fun overrideEditor(predicate: (ScheduleDayOverrideEditorUiState.Ready) -> Boolean) =
        store.await(viewModel.scheduleDayOverrideEditorState) { it is ScheduleDayOverrideEditorUiState.Ready && predicate(it) }
            as ScheduleDayOverrideEditorUiState.Ready

    private suspend fun block(predicate: (CalendarBlockEditorUiState.Ready) -> Boolean) =
        store.await(viewModel.calendarBlockEditorState) { it is CalendarBlockEditorUiState.Ready && predicate(it) }
            as CalendarBlockEditorUiState.Ready

    private fun date(day: Int): ScheduleDate = ScheduleDate.createOrNull(2025, 3, day)!!

    /** An instant on a March 2025 day at a Moscow wall time. */
    private fun at(day: Int, hour: Int, minute: Int = 0): Instant =
        java.time.LocalDateTime.of(2025, 3, day, hour, minute).atZone(store.zoneId).toInstant()
}
