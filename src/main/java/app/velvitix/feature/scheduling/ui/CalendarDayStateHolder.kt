/*
 * Holds the calendar day screen's state in mutable state flows: the selected date, the expanded
 * flag, a presentation context (instant, display zone, locale, 24-hour flag) and a retry counter,
 * all changed through the public methods. The selected date, zone and retry counter form a month
 * window scope. Each new scope restarts observation of that window through SchedulingQueries, and
 * every emission is tagged with the scope that produced it. Presentation input, scope and source
 * are combined and projected on the computation dispatcher into a CalendarDayUiState, with stale
 * combinations reported as Loading and hidden behind the last Ready state. The selected date and
 * expanded flag are restored from savedState at construction and saved after each change.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.CalendarMonthWindow
import app.velvitix.core.data.repository.CalendarRepositorySnapshot
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.scheduling.data.SchedulingQueries
import app.velvitix.feature.scheduling.domain.CalendarProjector
import java.time.Clock
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * The date is moved to the first of its month before shifting, then the day is clamped to the
 * target month's length. For example, 31 January plus 1 gives 28 or 29 February, and 31 March
 * minus 1 gives 28 or 29 February. It returns null if LocalDate rejects the fields or the shift,
 * or if createOrNull does.
 */
internal fun ScheduleDate.plusMonthsClampedOrNull(months: Int): ScheduleDate? {
    return try {
        val monthStart = LocalDate.of(year, month, day)
            .withDayOfMonth(1)
            .plusMonths(months.toLong())
        ScheduleDate.createOrNull(
            year = monthStart.year,
            month = monthStart.monthValue,
            day = minOf(day, monthStart.lengthOfMonth()),
        )
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        null
    }
}

/**
 * Non-null restored values take precedence over initialSelectedDate and the false default for the
 * expanded flag; every shared flow lives in coroutineScope.
 */
class CalendarDayStateHolder(
    private val schedulingQueries: SchedulingQueries,
    private val zoneIdProvider: ZoneIdProvider,
    private val clock: Clock,
    coroutineScope: CoroutineScope,
    computationDispatcher: CoroutineDispatcher,
    initialSelectedDate: ScheduleDate,
    initialLocale: Locale,
    initialIs24Hour: Boolean,
    private val savedState: CalendarPresentationSavedState = EmptyCalendarPresentationSavedState,
) {
    /**
     * Read once, at construction; a null result means the constructor arguments are used.
     */
    private val restoredState = savedState.restore()
    private val selectedDate = MutableStateFlow(
        restoredState?.selectedDate ?: initialSelectedDate,
    )
    private val isCalendarExpanded = MutableStateFlow(
        restoredState?.isCalendarExpanded ?: false,
    )
    /**
     * The clock and zone are sampled here at construction and change afterwards only through tick
     * and refreshPresentationContext.
     */
    private val presentationContext = MutableStateFlow(
        CalendarPresentationContext(
            now = clock.instant(),
            displayZoneId = zoneIdProvider.currentZoneId(),
            locale = initialLocale,
            is24Hour = initialIs24Hour,
        ),
    )
    /**
     * Bumping this makes the next scope unequal to the current one even when the window is the
     * same, which forces the window to be observed again.
     */
    private val retryGeneration = MutableStateFlow(0L)

    /**
     * Only the zone is taken from the context, deduplicated, so a tick that changes only the
     * instant does not rebuild the scope. The trailing distinctUntilChanged keeps the query
     * running when a newly selected date yields an equal window.
     */
    private val windowScope: StateFlow<CalendarWindowScope> =
        combine(
            selectedDate,
            presentationContext.map { context -> context.displayZoneId }.distinctUntilChanged(),
            retryGeneration,
        ) { date, zoneId, retry ->
            CalendarWindowScope(
                window = CalendarMonthWindow.containingOrNull(date, zoneId),
                retryGeneration = retry,
            )
        }
            .distinctUntilChanged()
            .stateIn(
                scope = coroutineScope,
                started = SHARING_STARTED,
                initialValue = initialWindowScope(),
            )

    /**
     * transformLatest cancels the previous window's observation as soon as the scope changes. The
     * initial Loading carries the current scope, so project can match it.
     */
    private val source: StateFlow<CalendarWindowSource> =
        windowScope
            .transformLatest { scope -> emitAll(observeWindow(scope)) }
            .stateIn(
                scope = coroutineScope,
                started = SHARING_STARTED,
                initialValue = CalendarWindowSource.Loading(windowScope.value),
            )

    private val presentation =
        combine(
            selectedDate,
            isCalendarExpanded,
            presentationContext,
        ) { date, expanded, context ->
            CalendarPresentationInput(
                selectedDate = date,
                isCalendarExpanded = expanded,
                context = context,
            )
        }

    /**
     * Any change in date, flag, context, scope or source triggers a new projection. mapLatest
     * cancels a projection still running when newer input arrives.
     */
    val state: StateFlow<CalendarDayUiState> =
        combine(
            presentation,
            windowScope,
            source,
        ) { presentationInput, scope, windowSource ->
            CalendarProjectionInput(
                presentation = presentationInput,
                windowScope = scope,
                source = windowSource,
            )
        }
            .mapLatest { input ->
                withContext(computationDispatcher) {
                    // Runs off the collecting thread; the projector can stop early through the
                    // cancellation checkpoint that project passes to it.
                    project(input)
                }
            }
            // Keep showing the last ready state while a new window is loading.
            .scan<CalendarDayUiState, CalendarDayUiState>(initial = CalendarDayUiState.Loading) { previous, next ->
                if (next is CalendarDayUiState.Loading && previous is CalendarDayUiState.Ready) {
                    previous
                } else {
                    next
                }
            }
            .catch { error ->
                if (error is CancellationException) {
                    throw error
                }
                if (error !is Exception) {
                    throw error
                }
                emit(CalendarDayUiState.Error)
            }
            .stateIn(
                scope = coroutineScope,
                started = SHARING_STARTED,
                initialValue = CalendarDayUiState.Loading,
            )

    /**
     * Used for explicit picks, so the calendar is also collapsed.
     */
    fun selectDate(value: ScheduleDate) {
        updateSelectedDate(
            value = value,
            collapseCalendar = true,
        )
    }

    /**
     * Today is derived from the context's stored instant and zone, which are as fresh as the last
     * tick or refresh. If no date can be built, nothing changes.
     */
    fun selectToday() {
        val today = presentationContext.value.run {
            ScheduleDate.fromInstantOrNull(
                instant = now,
                zoneId = displayZoneId,
            )
        } ?: return

        updateSelectedDate(
            value = today,
            collapseCalendar = true,
        )
    }

    /**
     * multiplyExact makes an overflowing week count, such as Int.MAX_VALUE, a no-op instead of
     * wrapping. Week and month moves leave the expanded flag as it is.
     */
    fun moveByWeeks(weeks: Int) {
        if (weeks == 0) return
        val days = try {
            Math.multiplyExact(weeks, DAYS_PER_WEEK)
        } catch (e: ArithmeticException) {
            return
        }
        val next = selectedDate.value.plusDaysOrNull(days) ?: return
        updateSelectedDate(
            value = next,
            collapseCalendar = false,
        )
    }

    fun moveByMonths(months: Int) {
        if (months == 0) return
        val next = selectedDate.value.plusMonthsClampedOrNull(months) ?: return
        updateSelectedDate(
            value = next,
            collapseCalendar = false,
        )
    }

    /**
     * The early return avoids a redundant save.
     */
    fun setCalendarExpanded(expanded: Boolean) {
        if (isCalendarExpanded.value == expanded) return
        isCalendarExpanded.value = expanded
        persistPresentationState()
    }

    fun retry() {
        // incrementExact throws ArithmeticException instead of wrapping if the counter is at
        // Long.MAX_VALUE.
        retryGeneration.update { Math.incrementExact(it) }
    }

    /**
     * Replaces the whole context and re-reads the clock and zone, so a zone change here also
     * yields a new window scope.
     */
    fun refreshPresentationContext(
        locale: Locale,
        is24Hour: Boolean,
    ) {
        presentationContext.value = CalendarPresentationContext(
            now = clock.instant(),
            displayZoneId = zoneIdProvider.currentZoneId(),
            locale = locale,
            is24Hour = is24Hour,
        )
    }

    /**
     * Keeps the current locale and hour format and refreshes only the instant and zone.
     */
    fun refreshPresentationContext() {
        val current = presentationContext.value
        refreshPresentationContext(
            locale = current.locale,
            is24Hour = current.is24Hour,
        )
    }

    /**
     * Updates the instant and zone while keeping the locale and hour format. A changed zone
     * propagates to windowScope; an instant change alone only re-projects.
     */
    fun tick() {
        presentationContext.update { current ->
            current.copy(
                now = clock.instant(),
                displayZoneId = zoneIdProvider.currentZoneId(),
            )
        }
    }

    /**
     * A null window yields a single Error without querying. Otherwise the flow starts with Loading
     * for this scope, then maps each result. A mapping Failure becomes Error while observation
     * continues; a thrown Exception becomes a final Error.
     */
    private fun observeWindow(scope: CalendarWindowScope): Flow<CalendarWindowSource> {
        val window = scope.window ?: return flowOf(CalendarWindowSource.Error(scope))

        return schedulingQueries.observeCalendar(window)
            .map { result ->
                when (result) {
                    is EntityMappingResult.Failure -> CalendarWindowSource.Error(scope)
                    is EntityMappingResult.Success -> CalendarWindowSource.Ready(
                        scope = scope,
                        snapshot = result.value,
                    )
                }
            }
            .catch { error ->
                if (error is CancellationException) {
                    throw error
                }
                if (error !is Exception) {
                    throw error
                }
                emit(CalendarWindowSource.Error(scope))
            }
            .onStart {
                emit(CalendarWindowSource.Loading(scope))
            }
    }

    private suspend fun project(input: CalendarProjectionInput): CalendarDayUiState {
        // combine can pair a new scope with the source of the previous one before transformLatest
        // emits; that stale pairing is shown as Loading.
        if (input.source.scope != input.windowScope) return CalendarDayUiState.Loading

        val containingWindow = CalendarMonthWindow.containingOrNull(
            date = input.presentation.selectedDate,
            displayZoneId = input.presentation.context.displayZoneId,
        )
        // The presentation can run ahead of windowScope, because selectedDate reaches it directly
        // while the scope passes through stateIn. For example, right after a date in the next
        // month is picked, the old month's scope is still current, so the result is Loading.
        if (containingWindow != input.windowScope.window) return CalendarDayUiState.Loading

        val snapshot = when (val windowSource = input.source) {
            is CalendarWindowSource.Loading -> return CalendarDayUiState.Loading
            is CalendarWindowSource.Error -> return CalendarDayUiState.Error
            is CalendarWindowSource.Ready -> windowSource.snapshot
        }

        // Reached only with a Ready source whose scope equals input.windowScope; observeWindow
        // never emits Ready for a null window.
        val window = input.windowScope.window ?: return CalendarDayUiState.Error
        val context = input.presentation.context
        // A null projection result is shown as Error.
        val projection = CalendarProjector.project(
            snapshot = snapshot,
            selectedDate = input.presentation.selectedDate,
            visibleMonthFirstDate = window.visibleMonthFirstDate,
            displayZoneId = context.displayZoneId,
            firstDayOfWeek = WeekFields.of(context.locale).firstDayOfWeek,
            now = context.now,
            cancellationCheckpoint = currentCoroutineContext()::ensureActive,
        ) ?: return CalendarDayUiState.Error

        return CalendarDayUiState.Ready(
            projection = projection,
            isCalendarExpanded = input.presentation.isCalendarExpanded,
            now = context.now,
            locale = context.locale,
            is24Hour = context.is24Hour,
        )
    }

    /**
     * The state is written and saved only if the date changes or a collapse actually closes an
     * expanded calendar. Reselecting the current date while expanded therefore still collapses it
     * and saves.
     */
    private fun updateSelectedDate(
        value: ScheduleDate,
        collapseCalendar: Boolean,
    ) {
        val selectedChanged = selectedDate.value != value
        val expandedChanged = collapseCalendar && isCalendarExpanded.value
        if (!selectedChanged && !expandedChanged) return

        selectedDate.value = value
        if (collapseCalendar) {
            isCalendarExpanded.value = false
        }
        persistPresentationState()
    }

    /**
     * Saves both values together on each change, so a restore always receives a matching pair.
     */
    private fun persistPresentationState() {
        savedState.save(
            CalendarPresentationSavedSnapshot(
                selectedDate = selectedDate.value,
                isCalendarExpanded = isCalendarExpanded.value,
            ),
        )
    }

    /**
     * Computes the same scope as the combine body from current values, so the first state matches
     * what the flow will emit. It relies on presentationContext, selectedDate and retryGeneration
     * being declared above windowScope.
     */
    private fun initialWindowScope(): CalendarWindowScope {
        val context = presentationContext.value
        return CalendarWindowScope(
            window = CalendarMonthWindow.containingOrNull(
                date = selectedDate.value,
                displayZoneId = context.displayZoneId,
            ),
            retryGeneration = retryGeneration.value,
        )
    }

    private data class CalendarPresentationContext(
        val now: Instant,
        val displayZoneId: ZoneId,
        val locale: Locale,
        val is24Hour: Boolean,
    )

    private data class CalendarPresentationInput(
        val selectedDate: ScheduleDate,
        val isCalendarExpanded: Boolean,
        val context: CalendarPresentationContext,
    )

    private data class CalendarProjectionInput(
        val presentation: CalendarPresentationInput,
        val windowScope: CalendarWindowScope,
        val source: CalendarWindowSource,
    )

    /**
     * Data class equality on the window and retry counter is what the scope checks in project and
     * the deduplication rely on.
     */
    private data class CalendarWindowScope(
        val window: CalendarMonthWindow?,
        val retryGeneration: Long,
    )

    /**
     * Each source state carries the scope it was produced for, so project can discard results from
     * a superseded window.
     */
    private sealed interface CalendarWindowSource {
        val scope: CalendarWindowScope

        data class Loading(
            override val scope: CalendarWindowScope,
        ) : CalendarWindowSource

        data class Ready(
            override val scope: CalendarWindowScope,
            val snapshot: CalendarRepositorySnapshot,
        ) : CalendarWindowSource

        data class Error(
            override val scope: CalendarWindowScope,
        ) : CalendarWindowSource
    }

    private companion object {
        const val DAYS_PER_WEEK = 7
        const val CONFIGURATION_CHANGE_GRACE_MILLIS = 5_000L

        /**
         * Upstream work keeps running for 5 seconds after the last subscriber leaves. A replay
         * expiration of 0 resets each state flow to its initial value as soon as sharing stops.
         */
        val SHARING_STARTED: SharingStarted =
            SharingStarted.WhileSubscribed(CONFIGURATION_CHANGE_GRACE_MILLIS, 0L)
    }
}
