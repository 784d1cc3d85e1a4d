/*
 * Supplies a SchedulingPresenter whose observable state is fixed and whose commands have no
 * effect. Each state property is a MutableStateFlow seeded once and typed as StateFlow; nothing in
 * this object writes to it, so collectors only ever see the initial value. Every command returns
 * Unit, each deactivate call reports true and each consume call reports false, so the order of
 * calls never matters.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.LocalTime
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object PreviewSchedulingPresenter : SchedulingPresenter {
    /**
     * Ready rather than Loading, but with a null snapshot, so observers see a finished load that
     * carries no data.
     */
    override val schedulingSnapshotState: StateFlow<SchedulingSnapshotState> = MutableStateFlow(
        SchedulingSnapshotState.Ready(snapshot = null),
    )
    /**
     * Unconfigured is the only non-Loading value besides the snapshot's Ready; every flow below
     * starts and stays in Loading.
     */
    override val workScheduleState: StateFlow<WorkScheduleUiState> = MutableStateFlow(WorkScheduleUiState.Unconfigured)
    override val workScheduleEditorState: StateFlow<WorkScheduleEditorUiState> = MutableStateFlow(WorkScheduleEditorUiState.Loading)
    override val calendarDayState: StateFlow<CalendarDayUiState> = MutableStateFlow(CalendarDayUiState.Loading)
    override val scheduleDayOverrideEditorState: StateFlow<ScheduleDayOverrideEditorUiState> = MutableStateFlow(
        ScheduleDayOverrideEditorUiState.Loading,
    )
    override val calendarBlockEditorState: StateFlow<CalendarBlockEditorUiState> = MutableStateFlow(
        CalendarBlockEditorUiState.Loading,
    )

    /**
     * Navigation, selection and presentation calls ignore their arguments, so
     * moveCalendarByMonths(3) leaves calendarDayState in Loading.
     */
    override fun moveCalendarByMonths(months: Int) = Unit
    override fun moveCalendarByWeeks(weeks: Int) = Unit
    override fun selectCalendarDate(value: ScheduleDate) = Unit
    override fun selectCalendarToday() = Unit
    override fun setCalendarExpanded(expanded: Boolean) = Unit
    override fun markCalendarExpansionFirstRevealShown() = Unit
    override fun refreshCalendarPresentationContext() = Unit
    override fun tickCalendar() = Unit
    override fun updatePresentationContext(locale: Locale, is24Hour: Boolean) = Unit
    /**
     * Work-schedule editor commands are no-ops; activating a new or future version does not move
     * workScheduleEditorState out of Loading.
     */
    override fun activateNewWorkScheduleVersion() = Unit
    override fun activateFutureWorkScheduleVersion(versionId: UUID) = Unit
    override fun updateWorkScheduleEffectiveDate(value: ScheduleDate) = Unit
    override fun updateWorkScheduleDayEnabled(weekday: ScheduleWeekday, enabled: Boolean) = Unit
    override fun addWorkScheduleInterval(weekday: ScheduleWeekday) = Unit
    override fun updateWorkScheduleIntervalStart(weekday: ScheduleWeekday, intervalId: UUID, minute: Int) = Unit
    override fun updateWorkScheduleIntervalEnd(weekday: ScheduleWeekday, intervalId: UUID, minute: Int) = Unit
    override fun makeWorkScheduleIntervalEndEditable(weekday: ScheduleWeekday, intervalId: UUID) = Unit
    override fun deleteWorkScheduleInterval(weekday: ScheduleWeekday, intervalId: UUID) = Unit
    override fun saveWorkSchedule() = Unit
    override fun confirmWorkScheduleConflicts() = Unit
    override fun dismissWorkScheduleConflicts() = Unit
    override fun retryWorkScheduleEditor() = Unit
    /**
     * Always true whatever was called before, since no editor content is kept that could block
     * deactivation.
     */
    override fun deactivateWorkScheduleEditor(): Boolean = true
    /**
     * Always false for any version id, because saveWorkSchedule records no save that could be
     * consumed.
     */
    override fun consumeWorkScheduleSave(versionId: UUID): Boolean = false
    /**
     * Day-override commands follow the same pattern: scheduleDayOverrideEditorState stays Loading
     * for any date.
     */
    override fun activateScheduleDayOverride(date: ScheduleDate) = Unit
    override fun updateScheduleDayOverrideMode(mode: ScheduleDayOverrideMode) = Unit
    override fun addScheduleDayOverrideInterval() = Unit
    override fun updateScheduleDayOverrideIntervalStart(intervalId: UUID, minute: Int) = Unit
    override fun updateScheduleDayOverrideIntervalEnd(intervalId: UUID, minute: Int) = Unit
    override fun makeScheduleDayOverrideIntervalEndEditable(intervalId: UUID) = Unit
    override fun deleteScheduleDayOverrideInterval(intervalId: UUID) = Unit
    override fun saveScheduleDayOverride() = Unit
    override fun confirmScheduleDayOverrideConflicts() = Unit
    override fun dismissScheduleDayOverrideConflicts() = Unit
    /**
     * Deactivation always succeeds, and consume always reports false because
     * saveScheduleDayOverride stores nothing.
     */
    override fun deactivateScheduleDayOverride(): Boolean = true
    override fun consumeScheduleDayOverrideSave(): Boolean = false
    /**
     * None of these retries moves a flow out of its initial state.
     */
    override fun retryCalendarDay() = Unit
    override fun retryScheduleDayOverride() = Unit
    override fun retryCalendarBlockEditor() = Unit
    /**
     * Block commands, including the delete request and confirmation, change nothing, so
     * calendarBlockEditorState remains Loading.
     */
    override fun activateNewCalendarBlock(initialDate: ScheduleDate) = Unit
    override fun activateCalendarBlock(calendarBlockId: UUID) = Unit
    override fun updateCalendarBlockTitle(value: String) = Unit
    override fun updateCalendarBlockNote(value: String) = Unit
    override fun updateCalendarBlockAllDay(enabled: Boolean) = Unit
    override fun updateCalendarBlockDate(field: CalendarBlockEditorTemporalField, value: ScheduleDate) = Unit
    override fun updateCalendarBlockTime(field: CalendarBlockEditorTemporalField, value: LocalTime) = Unit
    override fun saveCalendarBlock() = Unit
    override fun confirmCalendarBlockConflicts() = Unit
    override fun dismissCalendarBlockConflicts() = Unit
    override fun requestCalendarBlockDelete() = Unit
    override fun confirmCalendarBlockDelete() = Unit
    override fun dismissCalendarBlockDelete() = Unit
    /**
     * Deactivation reports true and completion false, since no save or delete is ever recorded.
     */
    override fun deactivateCalendarBlockEditor(): Boolean = true
    override fun consumeCalendarBlockCompletion(): Boolean = false

    /**
     * Retrying keeps schedulingSnapshotState at Ready with a null snapshot.
     */
    override fun retrySchedulingSnapshot() = Unit

    override fun retryWorkSchedule() = Unit
}
