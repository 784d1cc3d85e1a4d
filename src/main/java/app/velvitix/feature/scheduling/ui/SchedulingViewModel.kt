/*
 * A ViewModel that creates one shared read-state holder and four feature state holders in
 * viewModelScope: work schedule editing, the calendar day, day override editing and calendar block
 * editing. It exposes their StateFlows through SchedulingPresenter. The read holder's state is the
 * snapshot input for both the work schedule holder and the day override holder, so those two react
 * to the same snapshot. The calendar day and calendar block holders query schedulingQueries
 * themselves. Presenter calls are forwarded to the matching holder, and retries of the
 * snapshot-fed editors also retry the read holder first; calendar day state is merged with reads
 * from CalendarSharedReadPresenter.
 */
package app.velvitix.feature.scheduling.ui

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
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.scheduling.data.CalendarBlockMutations
import app.velvitix.feature.scheduling.data.ScheduleDayOverrideMutations
import app.velvitix.feature.scheduling.data.SchedulingQueries
import app.velvitix.feature.scheduling.data.SchedulingWarningDetailsSource
import app.velvitix.feature.scheduling.data.WorkScheduleMutations
import java.time.Clock
import java.time.LocalTime
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * The constructor takes data-layer collaborators that several holders share. locale and is24Hour
 * are only the starting presentation context, which updatePresentationContext later replaces. Each
 * of the four saved-state objects belongs to exactly one holder; the factory backs all of them
 * with a single SavedStateHandle.
 */
class SchedulingViewModel(
    schedulingQueries: SchedulingQueries,
    workScheduleMutations: WorkScheduleMutations,
    scheduleDayOverrideMutations: ScheduleDayOverrideMutations,
    calendarBlockMutations: CalendarBlockMutations,
    warningDetailsSource: SchedulingWarningDetailsSource,
    uuidGenerator: UuidGenerator,
    clock: Clock,
    zoneIdProvider: ZoneIdProvider,
    computationDispatcher: CoroutineDispatcher,
    locale: Locale,
    is24Hour: Boolean,
    private val calendarSharedReadPresenter: CalendarSharedReadPresenter,
    workScheduleSavedState: WorkScheduleEditorSavedState,
    calendarPresentationSavedState: CalendarPresentationSavedState,
    dayOverrideSavedState: ScheduleDayOverrideEditorSavedState,
    calendarBlockSavedState: CalendarBlockEditorSavedState,
) : ViewModel(),
    SchedulingPresenter {
    /**
     * This is a property initializer declared above init, so it runs first and readHolder.state
     * already exists when init passes it to the other holders. Moving it below the init block
     * would make that access run on an uninitialised field.
     */
    private val readHolder = SchedulingReadStateHolder(
        schedulingQueries = schedulingQueries,
        coroutineScope = viewModelScope,
    )
    /**
     * These holders are declared without values and assigned in init, because building them needs
     * the shared read state and the initial calendar date computed there.
     */
    private val workScheduleHolder: WorkScheduleStateHolder
    private val calendarDayHolder: CalendarDayStateHolder
    private val dayOverrideHolder: ScheduleDayOverrideStateHolder
    private val calendarBlockHolder: CalendarBlockEditorStateHolder

    override val workScheduleState: StateFlow<WorkScheduleUiState>
    override val schedulingSnapshotState: StateFlow<SchedulingSnapshotState>
    override val workScheduleEditorState: StateFlow<WorkScheduleEditorUiState>
    override val calendarDayState: StateFlow<CalendarDayUiState>
    override val scheduleDayOverrideEditorState: StateFlow<ScheduleDayOverrideEditorUiState>
    override val calendarBlockEditorState: StateFlow<CalendarBlockEditorUiState>

    init {
        // The same StateFlow instance goes to the work schedule holder, the day override holder
        // and schedulingSnapshotState, so all three see identical snapshots.
        val readState = readHolder.state
        // timeOfDay is a formatter derived from locale and is24Hour. It is rebuilt and pushed
        // again whenever updatePresentationContext runs.
        workScheduleHolder = WorkScheduleStateHolder(
            schedulingSnapshotState = readState,
            mutations = workScheduleMutations,
            warningDetailsSource = warningDetailsSource,
            uuidGenerator = uuidGenerator,
            clock = clock,
            zoneIdProvider = zoneIdProvider,
            locale = locale,
            timeOfDay = systemTimeOfDayFormat(locale, is24Hour),
            coroutineScope = viewModelScope,
            savedState = workScheduleSavedState,
        )
        // The starting selected date is today, taken from the clock's instant in the current zone.
        // If fromInstantOrNull returns null, checkNotNull throws IllegalStateException and the
        // ViewModel is not created.
        val initialCalendarDay = checkNotNull(
            ScheduleDate.fromInstantOrNull(
                instant = clock.instant(),
                zoneId = zoneIdProvider.currentZoneId(),
            ),
        )
        // Unlike the editors, this holder receives the raw locale and is24Hour flag instead of a
        // prebuilt formatter. It also gets computationDispatcher and its own schedulingQueries
        // access, independent of readHolder.
        calendarDayHolder = CalendarDayStateHolder(
            schedulingQueries = schedulingQueries,
            zoneIdProvider = zoneIdProvider,
            clock = clock,
            coroutineScope = viewModelScope,
            computationDispatcher = computationDispatcher,
            initialSelectedDate = initialCalendarDay,
            initialLocale = locale,
            initialIs24Hour = is24Hour,
            savedState = calendarPresentationSavedState,
        )
        dayOverrideHolder = ScheduleDayOverrideStateHolder(
            schedulingSnapshotState = readState,
            mutations = scheduleDayOverrideMutations,
            warningDetailsSource = warningDetailsSource,
            uuidGenerator = uuidGenerator,
            clock = clock,
            zoneIdProvider = zoneIdProvider,
            locale = locale,
            timeOfDay = systemTimeOfDayFormat(locale, is24Hour),
            coroutineScope = viewModelScope,
            savedState = dayOverrideSavedState,
        )
        // This holder has no readState input; it loads through schedulingQueries. That is why
        // retryCalendarBlockEditor does not retry readHolder.
        calendarBlockHolder = CalendarBlockEditorStateHolder(
            schedulingQueries = schedulingQueries,
            mutations = calendarBlockMutations,
            warningDetailsSource = warningDetailsSource,
            uuidGenerator = uuidGenerator,
            clock = clock,
            zoneIdProvider = zoneIdProvider,
            locale = locale,
            timeOfDay = systemTimeOfDayFormat(locale, is24Hour),
            coroutineScope = viewModelScope,
            savedState = calendarBlockSavedState,
        )

        workScheduleState = workScheduleHolder.state
        schedulingSnapshotState = readState
        workScheduleEditorState = workScheduleHolder.editorState
        // Each emission of the day holder or the shared-read presenter produces a new day state
        // with the latest shared reads applied. The initialValue is built synchronously from both
        // flows' current values, so early subscribers already see merged data before the upstream
        // combine emits.
        calendarDayState = combine(
            calendarDayHolder.state,
            calendarSharedReadPresenter.calendarSharedReadState,
        ) { calendarDay, sharedReads ->
            calendarDay.withSharedReads(sharedReads)
        }.stateIn(
            scope = viewModelScope,
            started = SHARING_STARTED,
            initialValue = calendarDayHolder.state.value.withSharedReads(
                shared = calendarSharedReadPresenter.calendarSharedReadState.value,
            ),
        )
        scheduleDayOverrideEditorState = dayOverrideHolder.state
        calendarBlockEditorState = calendarBlockHolder.state
    }

    /**
     * The time formatter is computed once and handed to all three editor holders. The calendar day
     * holder takes locale and is24Hour directly.
     */
    override fun updatePresentationContext(
        locale: Locale,
        is24Hour: Boolean,
    ) {
        val timeFormat = systemTimeOfDayFormat(locale, is24Hour)
        workScheduleHolder.updatePresentationContext(locale, timeFormat)
        calendarDayHolder.refreshPresentationContext(locale, is24Hour)
        dayOverrideHolder.updatePresentationContext(locale, timeFormat)
        calendarBlockHolder.updatePresentationContext(locale, timeFormat)
    }

    /**
     * This and retryWorkSchedule have the same effect. Both re-run the shared snapshot load,
     * because the work schedule state is derived from that snapshot.
     */
    override fun retrySchedulingSnapshot() {
        readHolder.retry()
    }

    override fun retryWorkSchedule() {
        readHolder.retry()
    }

    override fun activateNewWorkScheduleVersion() {
        workScheduleHolder.activateNewVersion()
    }

    override fun activateFutureWorkScheduleVersion(versionId: UUID) {
        workScheduleHolder.activateFutureVersion(versionId)
    }

    /**
     * The snapshot is retried before the editor reload because the editor is built from that
     * snapshot.
     */
    override fun retryWorkScheduleEditor() {
        readHolder.retry()
        workScheduleHolder.retryEditorLoad()
    }

    /**
     * The Boolean comes straight from the holder; this method adds no logic of its own.
     */
    override fun deactivateWorkScheduleEditor(): Boolean =
        workScheduleHolder.deactivateEditor()

    override fun updateWorkScheduleEffectiveDate(value: ScheduleDate) {
        workScheduleHolder.updateEffectiveDate(value)
    }

    override fun updateWorkScheduleDayEnabled(
        weekday: ScheduleWeekday,
        enabled: Boolean,
    ) {
        workScheduleHolder.updateDayEnabled(weekday, enabled)
    }

    override fun updateWorkScheduleIntervalStart(
        weekday: ScheduleWeekday,
        intervalId: UUID,
        minute: Int,
    ) {
        workScheduleHolder.updateIntervalStart(weekday, intervalId, minute)
    }

    override fun updateWorkScheduleIntervalEnd(
        weekday: ScheduleWeekday,
        intervalId: UUID,
        minute: Int,
    ) {
        workScheduleHolder.updateIntervalEnd(weekday, intervalId, minute)
    }

    override fun makeWorkScheduleIntervalEndEditable(
        weekday: ScheduleWeekday,
        intervalId: UUID,
    ) {
        workScheduleHolder.makeEndEditable(weekday, intervalId)
    }

    override fun addWorkScheduleInterval(weekday: ScheduleWeekday) {
        workScheduleHolder.addInterval(weekday)
    }

    override fun deleteWorkScheduleInterval(
        weekday: ScheduleWeekday,
        intervalId: UUID,
    ) {
        workScheduleHolder.deleteInterval(weekday, intervalId)
    }

    override fun saveWorkSchedule() {
        workScheduleHolder.save()
    }

    override fun confirmWorkScheduleConflicts() {
        workScheduleHolder.confirmConflicts()
    }

    override fun dismissWorkScheduleConflicts() {
        workScheduleHolder.dismissConflicts()
    }

    /**
     * The save being consumed is identified by versionId; the holder decides whether it matches
     * and returns the result.
     */
    override fun consumeWorkScheduleSave(versionId: UUID): Boolean =
        workScheduleHolder.consumeSave(versionId)

    /**
     * calendarDayState is combined from two sources, so both are retried; retrying only the day
     * holder would leave failed shared reads in place.
     */
    override fun retryCalendarDay() {
        calendarDayHolder.retry()
        calendarSharedReadPresenter.retryCalendarSharedReads()
    }

    /**
     * This overload takes no arguments, unlike the call in updatePresentationContext, which passes
     * an explicit locale and is24Hour.
     */
    override fun refreshCalendarPresentationContext() {
        calendarDayHolder.refreshPresentationContext()
    }

    override fun tickCalendar() {
        calendarDayHolder.tick()
    }

    override fun selectCalendarDate(value: ScheduleDate) {
        calendarDayHolder.selectDate(value)
    }

    override fun selectCalendarToday() {
        calendarDayHolder.selectToday()
    }

    override fun moveCalendarByWeeks(weeks: Int) {
        calendarDayHolder.moveByWeeks(weeks)
    }

    override fun moveCalendarByMonths(months: Int) {
        calendarDayHolder.moveByMonths(months)
    }

    override fun setCalendarExpanded(expanded: Boolean) {
        calendarDayHolder.setCalendarExpanded(expanded)
    }

    /**
     * The flag is sent to the shared-read presenter, not the day holder. It reaches the UI through
     * the combine in calendarDayState.
     */
    override fun markCalendarExpansionFirstRevealShown() {
        calendarSharedReadPresenter.markCalendarExpansionFirstRevealShown()
    }

    override fun activateScheduleDayOverride(date: ScheduleDate) {
        dayOverrideHolder.activate(date)
    }

    /**
     * This follows the same order as retryWorkScheduleEditor: the shared snapshot is refreshed
     * first, then the override editor reloads from it.
     */
    override fun retryScheduleDayOverride() {
        readHolder.retry()
        dayOverrideHolder.retryLoad()
    }

    override fun deactivateScheduleDayOverride(): Boolean =
        dayOverrideHolder.deactivate()

    override fun updateScheduleDayOverrideMode(mode: ScheduleDayOverrideMode) {
        dayOverrideHolder.updateMode(mode)
    }

    override fun updateScheduleDayOverrideIntervalStart(
        intervalId: UUID,
        minute: Int,
    ) {
        dayOverrideHolder.updateIntervalStart(intervalId, minute)
    }

    override fun updateScheduleDayOverrideIntervalEnd(
        intervalId: UUID,
        minute: Int,
    ) {
        dayOverrideHolder.updateIntervalEnd(intervalId, minute)
    }

    override fun makeScheduleDayOverrideIntervalEndEditable(intervalId: UUID) {
        dayOverrideHolder.makeEndEditable(intervalId)
    }

    override fun addScheduleDayOverrideInterval() {
        dayOverrideHolder.addInterval()
    }

    override fun deleteScheduleDayOverrideInterval(intervalId: UUID) {
        dayOverrideHolder.deleteInterval(intervalId)
    }

    override fun saveScheduleDayOverride() {
        dayOverrideHolder.save()
    }

    override fun confirmScheduleDayOverrideConflicts() {
        dayOverrideHolder.confirmConflicts()
    }

    override fun dismissScheduleDayOverrideConflicts() {
        dayOverrideHolder.dismissConflicts()
    }

    override fun consumeScheduleDayOverrideSave(): Boolean =
        dayOverrideHolder.consumeSave()

    /**
     * This opens the block editor in create mode seeded with a date; activateCalendarBlock below
     * opens an existing block by id.
     */
    override fun activateNewCalendarBlock(initialDate: ScheduleDate) {
        calendarBlockHolder.activateCreate(initialDate)
    }

    override fun activateCalendarBlock(calendarBlockId: UUID) {
        calendarBlockHolder.activateEdit(calendarBlockId)
    }

    /**
     * Only the block holder's own load is retried, since that holder does not depend on
     * readHolder.
     */
    override fun retryCalendarBlockEditor() {
        calendarBlockHolder.retryLoad()
    }

    override fun deactivateCalendarBlockEditor(): Boolean =
        calendarBlockHolder.deactivate()

    override fun updateCalendarBlockTitle(value: String) {
        calendarBlockHolder.updateTitle(value)
    }

    override fun updateCalendarBlockNote(value: String) {
        calendarBlockHolder.updateNote(value)
    }

    override fun updateCalendarBlockAllDay(enabled: Boolean) {
        calendarBlockHolder.updateAllDay(enabled)
    }

    override fun updateCalendarBlockDate(
        field: CalendarBlockEditorTemporalField,
        value: ScheduleDate,
    ) {
        calendarBlockHolder.updateDate(field, value)
    }

    override fun updateCalendarBlockTime(
        field: CalendarBlockEditorTemporalField,
        value: LocalTime,
    ) {
        calendarBlockHolder.updateTime(field, value)
    }

    override fun saveCalendarBlock() {
        calendarBlockHolder.save()
    }

    override fun confirmCalendarBlockConflicts() {
        calendarBlockHolder.confirmConflicts()
    }

    override fun dismissCalendarBlockConflicts() {
        calendarBlockHolder.dismissConflicts()
    }

    override fun requestCalendarBlockDelete() {
        calendarBlockHolder.requestDelete()
    }

    override fun dismissCalendarBlockDelete() {
        calendarBlockHolder.dismissDelete()
    }

    /**
     * This is the second step after requestCalendarBlockDelete; dismissCalendarBlockDelete is the
     * alternative second step.
     */
    override fun confirmCalendarBlockDelete() {
        calendarBlockHolder.confirmDelete()
    }

    override fun consumeCalendarBlockCompletion(): Boolean =
        calendarBlockHolder.consumeCompletion()

    companion object {
        // For calendarDayState, upstream collection continues for 5 seconds after the last
        // subscriber leaves. This lets brief gaps, such as a configuration change, resubscribe
        // without restarting the combine.
        private val SHARING_STARTED = SharingStarted.WhileSubscribed(5_000, 0)

        // The dependencies are captured in the returned factory and passed unchanged to each
        // ViewModel it creates; locale and is24Hour are only the starting presentation context.
        fun factory(
            schedulingQueries: SchedulingQueries,
            workScheduleMutations: WorkScheduleMutations,
            scheduleDayOverrideMutations: ScheduleDayOverrideMutations,
            calendarBlockMutations: CalendarBlockMutations,
            warningDetailsSource: SchedulingWarningDetailsSource,
            uuidGenerator: UuidGenerator,
            clock: Clock,
            zoneIdProvider: ZoneIdProvider,
            computationDispatcher: CoroutineDispatcher,
            calendarSharedReadPresenter: CalendarSharedReadPresenter,
            locale: Locale,
            is24Hour: Boolean,
        ): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    // One SavedStateHandle is created per ViewModel and wrapped by all four
                    // saved-state adapters, so they all read and write the same handle.
                    val savedStateHandle = createSavedStateHandle()
                    SchedulingViewModel(
                        schedulingQueries = schedulingQueries,
                        workScheduleMutations = workScheduleMutations,
                        scheduleDayOverrideMutations = scheduleDayOverrideMutations,
                        calendarBlockMutations = calendarBlockMutations,
                        warningDetailsSource = warningDetailsSource,
                        uuidGenerator = uuidGenerator,
                        clock = clock,
                        zoneIdProvider = zoneIdProvider,
                        computationDispatcher = computationDispatcher,
                        locale = locale,
                        is24Hour = is24Hour,
                        calendarSharedReadPresenter = calendarSharedReadPresenter,
                        workScheduleSavedState = SavedStateHandleWorkScheduleEditorSavedState(savedStateHandle),
                        calendarPresentationSavedState = SavedStateHandleCalendarPresentationSavedState(savedStateHandle),
                        dayOverrideSavedState = SavedStateHandleScheduleDayOverrideEditorSavedState(savedStateHandle),
                        calendarBlockSavedState = SavedStateHandleCalendarBlockEditorSavedState(savedStateHandle),
                    )
                }
            }
    }
}
