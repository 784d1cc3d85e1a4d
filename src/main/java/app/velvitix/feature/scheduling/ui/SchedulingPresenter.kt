/*
 * Defines the scheduling screen's presenter contract, on top of SchedulingSnapshotReadPresenter.
 * It exposes read-only state flows for the work schedule, its editor, the calendar day, the
 * calendar block editor and the day override editor, and it takes user intents that change them.
 * Each editor has calls to activate, update, save, confirm or dismiss conflicts, consume a
 * finished result and deactivate. runCalendarTicking calls updatePresentationContext once before
 * it starts calling tickCalendar.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import kotlinx.coroutines.flow.StateFlow
import java.time.LocalTime
import java.util.Locale
import java.util.UUID

interface SchedulingPresenter : SchedulingSnapshotReadPresenter {
    val workScheduleState: StateFlow<WorkScheduleUiState>
    val workScheduleEditorState: StateFlow<WorkScheduleEditorUiState>

    val calendarDayState: StateFlow<CalendarDayUiState>
    val calendarBlockEditorState: StateFlow<CalendarBlockEditorUiState>

    val scheduleDayOverrideEditorState: StateFlow<ScheduleDayOverrideEditorUiState>

    /**
     * runCalendarTicking calls this before its first tick, so ticks run with the given locale and
     * clock format.
     */
    fun updatePresentationContext(locale: Locale, is24Hour: Boolean)

    fun retryWorkSchedule()
    fun refreshCalendarPresentationContext()

    fun setCalendarExpanded(expanded: Boolean)
    fun activateScheduleDayOverride(date: ScheduleDate)
    fun deactivateScheduleDayOverride(): Boolean
    fun retryScheduleDayOverride()
    fun updateScheduleDayOverrideMode(mode: ScheduleDayOverrideMode)
    fun addScheduleDayOverrideInterval()
    /**
     * Override intervals are addressed by interval id alone, and minute is a plain Int that this
     * signature does not bound.
     */
    fun updateScheduleDayOverrideIntervalStart(intervalId: UUID, minute: Int)
    fun updateScheduleDayOverrideIntervalEnd(intervalId: UUID, minute: Int)
    fun makeScheduleDayOverrideIntervalEndEditable(intervalId: UUID)
    fun deleteScheduleDayOverrideInterval(intervalId: UUID)
    fun saveScheduleDayOverride()
    fun consumeScheduleDayOverrideSave(): Boolean
    fun confirmScheduleDayOverrideConflicts()
    fun dismissScheduleDayOverrideConflicts()

    fun selectCalendarDate(value: ScheduleDate)
    fun selectCalendarToday()
    fun moveCalendarByWeeks(weeks: Int)
    fun moveCalendarByMonths(months: Int)
    fun markCalendarExpansionFirstRevealShown()
    /**
     * runCalendarTicking calls this once a minute while its coroutine is active.
     */
    fun tickCalendar()
    fun retryCalendarDay()

    fun activateCalendarBlock(calendarBlockId: UUID)
    fun activateNewCalendarBlock(initialDate: ScheduleDate)
    fun deactivateCalendarBlockEditor(): Boolean
    fun retryCalendarBlockEditor()
    fun updateCalendarBlockTitle(value: String)
    /**
     * The field argument chooses which of the block's temporal values receives the date, and
     * updateCalendarBlockTime uses it the same way for times.
     */
    fun updateCalendarBlockDate(field: CalendarBlockEditorTemporalField, value: ScheduleDate)
    fun updateCalendarBlockTime(field: CalendarBlockEditorTemporalField, value: LocalTime)
    fun updateCalendarBlockAllDay(enabled: Boolean)
    fun updateCalendarBlockNote(value: String)
    fun saveCalendarBlock()
    fun requestCalendarBlockDelete()
    fun confirmCalendarBlockDelete()
    fun dismissCalendarBlockDelete()
    fun confirmCalendarBlockConflicts()
    fun dismissCalendarBlockConflicts()
    fun consumeCalendarBlockCompletion(): Boolean

    fun activateNewWorkScheduleVersion()
    /**
     * Opens the editor on an existing version by its id, while activateNewWorkScheduleVersion
     * takes no id.
     */
    fun activateFutureWorkScheduleVersion(versionId: UUID)
    fun deactivateWorkScheduleEditor(): Boolean
    fun retryWorkScheduleEditor()
    fun updateWorkScheduleEffectiveDate(value: ScheduleDate)
    fun updateWorkScheduleDayEnabled(weekday: ScheduleWeekday, enabled: Boolean)
    fun addWorkScheduleInterval(weekday: ScheduleWeekday)
    /**
     * Work schedule intervals are addressed by weekday plus interval id, unlike override
     * intervals, which need only the id.
     */
    fun updateWorkScheduleIntervalStart(
        weekday: ScheduleWeekday,
        intervalId: UUID,
        minute: Int,
    )
    fun updateWorkScheduleIntervalEnd(
        weekday: ScheduleWeekday,
        intervalId: UUID,
        minute: Int,
    )
    fun makeWorkScheduleIntervalEndEditable(weekday: ScheduleWeekday, intervalId: UUID)
    fun deleteWorkScheduleInterval(weekday: ScheduleWeekday, intervalId: UUID)
    fun saveWorkSchedule()
    /**
     * Unlike the other consume calls, this one takes the id of the saved version.
     */
    fun consumeWorkScheduleSave(versionId: UUID): Boolean
    fun confirmWorkScheduleConflicts()
    fun dismissWorkScheduleConflicts()
}
