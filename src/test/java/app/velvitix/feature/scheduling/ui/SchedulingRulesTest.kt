/*
 * Checks the scheduling rules at two levels: through the shared view model, where a bad
 * work-schedule draft, a past effective date and an end-before-start block are flagged or refused,
 * and directly through the mutation classes, which reject the same commands on their own. Each
 * test runs on the main thread via store.onMain. It makes a view-model call and then waits with
 * editor, overrideEditor or store.await for the state that call should lead to, so no assertion
 * reads a state from before the update.
 */
package app.velvitix.feature.scheduling.ui

import android.app.Application
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.scheduling.SchedulingTestStore
import app.velvitix.feature.scheduling.data.CalendarBlockMutationRejection
import app.velvitix.feature.scheduling.data.CalendarBlockMutations
import app.velvitix.feature.scheduling.data.WorkScheduleMutationRejection
import app.velvitix.feature.scheduling.domain.AddWorkScheduleVersionCommand
import app.velvitix.feature.scheduling.domain.CalendarBlockInput
import app.velvitix.feature.scheduling.domain.CreateCalendarBlockCommand
import app.velvitix.feature.scheduling.domain.SchedulingMutationValidationError
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the scheduling jobs rest on. Today is Monday 3 March 2025, 10:00 in Moscow. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SchedulingRulesTest {
    /**
     * JUnit creates a new instance for every test, so each test gets its own store and view model,
     * and close() releases the store afterwards.
     */
    private val store = SchedulingTestStore()
    private val viewModel = store.viewModel()

    @After
    fun close() = store.close()

    @Test
    fun scheduleWithoutWorkingDayOrWithOverlappingOrInvalidHoursCannotBeSaved() = store.onMain {
        viewModel.activateNewWorkScheduleVersion()
        // Waiting on canSave first means the new draft is built and valid; single() fails the test
        // unless Monday starts with exactly one interval.
        val monday = editor { it.canSave }.draft.days.first { it.weekday == ScheduleWeekday.MONDAY }.intervals.single()

        // Times are minutes from midnight: 8 * 60 = 480 is 08:00, an end the test expects to make
        // the hours invalid, while 18 * 60 = 1080 below moves the end back to 18:00.
        viewModel.updateWorkScheduleIntervalEnd(ScheduleWeekday.MONDAY, monday.id, 8 * 60)
        assertTrue(editor { !it.canSave }.validation is WorkScheduleDraftValidation.InvalidHours)

        viewModel.updateWorkScheduleIntervalEnd(ScheduleWeekday.MONDAY, monday.id, 18 * 60)
        viewModel.addWorkScheduleInterval(ScheduleWeekday.MONDAY)
        val second = editor { day(it, ScheduleWeekday.MONDAY).intervals.size == 2 }
            .let { day(it, ScheduleWeekday.MONDAY).intervals.last() }
        // The second interval, 17:00–19:00 (1020–1140), starts before the first ends at 18:00
        // (1080), so the two overlap.
        viewModel.updateWorkScheduleIntervalStart(ScheduleWeekday.MONDAY, second.id, 17 * 60)
        viewModel.updateWorkScheduleIntervalEnd(ScheduleWeekday.MONDAY, second.id, 19 * 60)
        assertTrue(editor { !it.canSave }.validation is WorkScheduleDraftValidation.OverlappingIntervals)

        ScheduleWeekday.entries.forEach { viewModel.updateWorkScheduleDayEnabled(it, false) }
        assertEquals(WorkScheduleDraftValidation.NoWorkingDay, editor { it.draft.days.none { day -> day.isEnabled } }.validation)
        // With no working day the save must not start, so isSaving stays false.
        viewModel.saveWorkSchedule()
        assertFalse(editor { true }.isSaving)
    }

    @Test
    fun pastDatesAreRefused() = store.onMain {
        viewModel.activateNewWorkScheduleVersion()
        // A new version starts effective today, 3 March; waiting for that confirms the draft
        // exists before its date is changed.
        editor { it.draft.effectiveFrom == date(3) }
        viewModel.updateWorkScheduleEffectiveDate(date(2))
        // Enabling Saturday gives a later state to wait for, so the check sees the draft after the
        // 2 March update was handled and finds the date still 3 March.
        viewModel.updateWorkScheduleDayEnabled(ScheduleWeekday.SATURDAY, true)
        assertEquals(date(3), editor { day(it, ScheduleWeekday.SATURDAY).isEnabled }.draft.effectiveFrom)

        // The same intervals sent straight to addVersion with 2 March in Europe/Moscow are refused
        // by the mutation layer as well.
        val past = store.workScheduleMutations.addVersion(
            AddWorkScheduleVersionCommand(UUID.randomUUID(), UUID.randomUUID(), "2025-03-02", "Europe/Moscow", editor { true }.draft.weeklyIntervalCommands),
        )
        assertEquals(VelvitixTransactionResult.Rejected(WorkScheduleMutationRejection.EffectiveDateIsInPast), past)

        // Once a version is saved and acknowledged, opening an override for 2 March, a past day,
        // must end in Error rather than Ready.
        viewModel.saveWorkSchedule()
        viewModel.consumeWorkScheduleSave(editor { it.savedVersionId != null }.savedVersionId!!)
        store.awaitScheduleVersions(viewModel, 1)
        viewModel.activateScheduleDayOverride(date(2))
        store.await(viewModel.scheduleDayOverrideEditorState) { it == ScheduleDayOverrideEditorUiState.Error }
        Unit
    }

    @Test
    fun overrideLeavingAnAppointmentOutsideTheNewHoursWarnsBeforeSaving() = store.onMain {
        viewModel.activateNewWorkScheduleVersion()
        editor { it.canSave }
        viewModel.saveWorkSchedule()
        viewModel.consumeWorkScheduleSave(editor { it.savedVersionId != null }.savedVersionId!!)
        store.awaitScheduleVersions(viewModel, 1)
        // The appointment is at 15:00 local time on 5 March, after the 12:00 end the override sets
        // below.
        store.addAppointment(LocalDateTime.of(2025, 3, 5, 15, 0).atZone(store.zoneId).toInstant())

        viewModel.activateScheduleDayOverride(date(5))
        overrideEditor { true }
        viewModel.updateScheduleDayOverrideMode(ScheduleDayOverrideMode.CUSTOM_HOURS)
        val interval = overrideEditor { it.draft.intervals.isNotEmpty() }.draft.intervals.single()
        // 12 * 60 = 720 ends the custom hours at 12:00; the next wait also checks that the edit
        // has landed before saving.
        viewModel.updateScheduleDayOverrideIntervalEnd(interval.id, 12 * 60)
        overrideEditor { it.canSave && it.draft.intervals.single().endMinute == 12 * 60 }
        // The first save only collects conflicts: the state shows their descriptions while isSaved
        // stays false, and only confirmScheduleDayOverrideConflicts completes it.
        viewModel.saveScheduleDayOverride()

        val warned = overrideEditor { it.conflictDescriptions.isNotEmpty() }
        assertFalse(warned.isSaved)
        viewModel.confirmScheduleDayOverrideConflicts()
        overrideEditor { it.isSaved }
        Unit
    }

    @Test
    fun blockEndingBeforeItStartsIsRefused() = store.onMain {
        viewModel.activateNewCalendarBlock(date(6))
        store.await(viewModel.calendarBlockEditorState) { it is CalendarBlockEditorUiState.Ready }
        viewModel.updateCalendarBlockTitle("Врач")
        viewModel.updateCalendarBlockTime(CalendarBlockEditorTemporalField.START, LocalTime.of(14, 0))
        viewModel.updateCalendarBlockTime(CalendarBlockEditorTemporalField.END, LocalTime.of(13, 0))
        // Waiting for both the title and end < start means all three edits have been applied
        // before the draft is checked.
        val ready = store.await(viewModel.calendarBlockEditorState) {
            it is CalendarBlockEditorUiState.Ready && it.draft.title == "Врач" && it.draft.endsAt < it.draft.startsAt
        } as CalendarBlockEditorUiState.Ready
        assertEquals(CalendarBlockDraftValidation.EndMustBeAfterStart, ready.draft.validation)
        assertFalse(ready.canSave)

        // The same times go to a fresh CalendarBlockMutations over the store's transaction runner,
        // showing that the time-range rule holds without the editor too.
        val input = CalendarBlockInput("Врач", null, ready.draft.startsAt, ready.draft.endsAt, false, "Europe/Moscow")
        val result = CalendarBlockMutations(store.transactionRunner, UUID::randomUUID)
            .create(CreateCalendarBlockCommand(UUID.randomUUID(), input))
        assertEquals(
            VelvitixTransactionResult.Rejected(
                CalendarBlockMutationRejection.InvalidCommand(SchedulingMutationValidationError.InvalidCalendarBlockTimeRange),
            ),
            result,
        )
    }

    private fun day(state: WorkScheduleEditorUiState.Ready, weekday: ScheduleWeekday) = state.draft.days.first { it.weekday == weekday }

    /**
     * Suspends until the editor is Ready and the predicate holds, then returns that state; the
     * cast cannot fail because only Ready states pass the wait.
     */
    private suspend fun editor(predicate: (WorkScheduleEditorUiState.Ready) -> Boolean) =
        store.await(viewModel.workScheduleEditorState) { it is WorkScheduleEditorUiState.Ready && predicate(it) }
            as WorkScheduleEditorUiState.Ready

    private suspend fun overrideEditor(predicate: (ScheduleDayOverrideEditorUiState.Ready) -> Boolean) =
        store.await(viewModel.scheduleDayOverrideEditorState) { it is ScheduleDayOverrideEditorUiState.Ready && predicate(it) }
            as ScheduleDayOverrideEditorUiState.Ready

    /**
     * Builds a March 2025 date; !! fails at once on an invalid day number.
     */
    private fun date(day: Int): ScheduleDate = ScheduleDate.createOrNull(2025, 3, day)!!
}
