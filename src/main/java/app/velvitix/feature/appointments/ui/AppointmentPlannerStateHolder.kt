/*
 * Runs an appointment-time picker. activate builds a private PlannerSession from a request and
 * saved choices, publishes Loading, and starts a background load of availability for the visible
 * month and its neighbours. Each user action changes that session, and publish turns it into an
 * immutable Ready state and saves a snapshot of the selection. The counters sessionId and
 * searchGeneration are captured by every launched coroutine so that results from an ended session
 * or a superseded search are dropped. Most actions pass through readySession, so they do nothing
 * before activation, after a selection was accepted, or while the state is Inactive or LoadFailed.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.scheduling.AllowedStartRange
import app.velvitix.core.domain.scheduling.AvailabilitySearch
import app.velvitix.core.domain.scheduling.DayAvailability
import app.velvitix.core.domain.scheduling.DayAvailabilityState
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.domain.scheduling.SchedulingConflictSource
import app.velvitix.core.domain.time.InstantInterval
import app.velvitix.feature.appointments.data.AppointmentPlannerAvailabilityRules
import app.velvitix.feature.appointments.data.AppointmentPlannerAvailabilitySource
import app.velvitix.feature.appointments.data.AppointmentPlannerNearestSearchResult
import app.velvitix.feature.appointments.data.AppointmentPlannerScheduleContext
import app.velvitix.feature.appointments.data.AppointmentPlannerScheduleContextResult
import app.velvitix.feature.appointments.data.AppointmentPlannerTimeRules
import app.velvitix.feature.appointments.data.AppointmentPlannerWindowResult
import java.time.Clock
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public class AppointmentPlannerStateHolder(
    internal val availabilitySource: AppointmentPlannerAvailabilitySource,
    private val selectionCoordinator: AppointmentPlannerSelectionCoordinator,
    private val clock: Clock,
    private val coroutineScope: CoroutineScope,
    private val computationDispatcher: CoroutineDispatcher,
    private val savedState: AppointmentPlannerSavedState = EmptyAppointmentPlannerSavedState,
) {
    /**
     * Starts Inactive; within this class it is written only by activate, clearSession and publish.
     */
    private val mutableState = MutableStateFlow<AppointmentPlannerUiState>(AppointmentPlannerUiState.Inactive)
    public val state: StateFlow<AppointmentPlannerUiState> = mutableState.asStateFlow()

    private var session: PlannerSession? = null
    /**
     * Last snapshot handed to savedState, used to skip identical saves; beginSession resets it, so
     * the first publish of a session always saves.
     */
    private var lastSavedSnapshot: AppointmentPlannerSavedSnapshot? = null
    /**
     * Incremented by beginSession; load and search coroutines capture it at launch and discard
     * their results once it has moved on.
     */
    private var sessionId: Long = 0L
    private var loadJob: Job? = null
    private var searchJob: Job? = null
    /**
     * Bumped when a nearest-time search starts or is cancelled; a finishing search applies its
     * result only if its captured value still matches.
     */
    private var searchGeneration: Long = 0L

    public fun activate(request: AppointmentPlannerRequest) {
        // Re-activating with an equal request while a state is shown keeps the current session, so
        // the selection is not reset.
        if (session?.request == request && mutableState.value !is AppointmentPlannerUiState.Inactive) return
        // The old session is torn down before validation, so even an invalid request ends it; with
        // session left null, retryLoad and reload then do nothing.
        beginSession()
        if (!request.isValid()) {
            mutableState.value = AppointmentPlannerUiState.LoadFailed(request)
            return
        }
        val zoneId = request.fallbackZoneId
        // A null here (including a DateTimeException inside currentMinuteOrNull) or a date that
        // cannot be built fails the load.
        val now = currentMinuteOrNull(zoneId)
        val today = now?.let { ScheduleDate.fromInstantOrNull(it, zoneId) }
        if (now == null || today == null) {
            mutableState.value = AppointmentPlannerUiState.LoadFailed(request)
            return
        }
        // restore may return null, and each restored field falls back on its own: date to the
        // request's start date in the fallback zone, then to today; duration to the request's
        // duration when the saved one is invalid.
        val restored = savedState.restore(request)
        val restoredSelectedDate = restored?.selectedDate
            ?: ScheduleDate.fromInstantOrNull(request.startsAt, zoneId)
            ?: today
        val restoredDuration = restored?.durationMinutes
            ?.takeIf(DomainValueLimits::isValidDurationMinutes)
            ?: request.durationMinutes
        session = PlannerSession(
            request = request,
            zoneId = zoneId,
            now = now,
            todayDate = today,
            durationMinutes = restoredDuration,
            selectedDate = restoredSelectedDate,
            selectedStart = restored?.selectedStart,
            isMonthExpanded = restored?.isMonthExpanded == true,
            visibleMonth = restoredSelectedDate.toYearMonth(),
        )
        // Loading counts as ready in readySession, so selections already work while data is still
        // arriving.
        mutableState.value = AppointmentPlannerUiState.Loading(request)
        load()
    }

    /**
     * Cancels jobs, drops the session, clears saved state and publishes Inactive.
     */
    public fun deactivate() {
        clearSession()
    }

    public fun retryLoad() {
        val current = session ?: return
        // Skips only when a load has already succeeded; while the first load is pending it cancels
        // and restarts it.
        if (current.isLoaded && !current.loadFailed) return
        load()
    }

    /**
     * Reloads the visible month unconditionally, cancelling any load in flight.
     */
    public fun reload() {
        session ?: return
        load()
    }

    /**
     * Picking a date clears the start, messages and failure, collapses the month grid and loads
     * the date's month if it differs.
     */
    public fun selectDate(date: ScheduleDate) {
        val current = readySession() ?: return
        applySelection(current, date)
        publish()
    }

    /**
     * The sign picks the direction and the magnitude multiplies the step: direction 2 moves 14
     * days in week mode or two months in month mode.
     */
    public fun step(direction: Int) {
        if (direction == 0) return
        val current = readySession() ?: return
        if (current.isMonthExpanded) stepMonth(current, direction) else stepWeek(current, direction)
    }

    public fun setMonthExpanded(expanded: Boolean) {
        val current = readySession() ?: return
        if (current.isMonthExpanded == expanded) return
        current.isMonthExpanded = expanded
        // Expanding shows the selected date's month, which loads only if that month is not already
        // visible.
        if (expanded) showMonth(current, current.selectedDate.toYearMonth())
        publish()
    }

    public fun changeDuration(durationMinutes: Int) {
        val current = readySession() ?: return
        // Equal or invalid durations are ignored.
        if (durationMinutes == current.durationMinutes ||
            !DomainValueLimits.isValidDurationMinutes(durationMinutes)
        ) {
            return
        }
        // A running search was started with the old duration, so it is cancelled first.
        cancelNearestSearch(current)
        current.durationMinutes = durationMinutes
        try {
            // Failures other than cancellation are ignored; the planner keeps the new duration
            // either way.
            selectionCoordinator.applyDuration(current.request.editorSession, durationMinutes)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
        // Fitting dates depend on the duration and must be recomputed.
        refreshDerivedState(current)
        publish()
    }

    public fun selectStart(startsAt: Instant) {
        val current = readySession() ?: return
        // Any instant is accepted; if it falls on another day, resultingStart later moves its time
        // of day onto the selected date.
        current.selectedStart = startsAt
        current.selectionFailure = null
        publish()
    }

    public fun selectStartTime(time: LocalTime) {
        val current = readySession() ?: return
        val selected = current.selectedDate.atTimeOrNull(time, current.zoneId)
        // On failure the previous start is kept and only INVALID_TIME is reported.
        if (selected == null) {
            current.selectionFailure = AppointmentPlannerSelectionFailure.INVALID_TIME
        } else {
            current.selectedStart = selected
            current.selectionFailure = null
        }
        publish()
    }

    public fun chooseNearestTime() {
        val current = readySession() ?: return
        // scheduleContext is null until the first successful load, so calling earlier reports
        // ScheduleNotConfigured.
        val context = current.scheduleContext?.takeIf { it.isConfigured }
        if (context == null) {
            current.nearestMessage = AppointmentPlannerNearestTimeMessage.ScheduleNotConfigured
            publish()
            return
        }
        // A second request while one search runs is ignored rather than restarting it.
        if (current.isSearchingNearestTime) return

        // The new generation makes any earlier search result mismatch when it arrives.
        searchGeneration = Math.incrementExact(searchGeneration)
        val generation = searchGeneration
        val targetSessionId = sessionId
        searchJob?.cancel()
        current.isSearchingNearestTime = true
        current.nearestMessage = null
        // Publishes the searching flag before the result exists.
        publish()

        // Values are captured now so the background search uses the session as it was at the call.
        // The search runs from the later of the selected date and today up to the last selectable
        // date.
        val firstDate = maxOf(current.selectedDate, current.todayDate)
        val lastDate = current.lastSelectableDate()
        val duration = current.durationMinutes
        // exclusiveEnd and earliestStart both hold current.now.
        val exclusiveEnd = current.now
        val earliestStart = current.now
        val excluding = current.request.excludingAppointmentId
        searchJob = coroutineScope.launch {
            val result = try {
                withContext(computationDispatcher) {
                    searchNearestStart(
                        searchStart = firstDate,
                        lastDate = lastDate,
                        durationMinutes = duration,
                        notBefore = earliestStart,
                        context = context,
                        now = exclusiveEnd,
                        excluding = excluding,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any exception other than cancellation becomes a Failure message instead of
                // escaping the scope.
                AppointmentPlannerNearestSearchResult.Failure
            }
            // Results of a superseded search or an ended session are dropped.
            if (generation != searchGeneration || targetSessionId != sessionId) return@launch
            val latest = session ?: return@launch
            // The flag is cleared for every outcome, including a found start that
            // applyNearestSearchResult cannot map to a date.
            latest.isSearchingNearestTime = false
            when (result) {
                is AppointmentPlannerNearestSearchResult.Found -> applyNearestSearchResult(latest, result.startsAt)
                AppointmentPlannerNearestSearchResult.NotFound -> {
                    // Carries the duration captured at launch.
                    latest.nearestMessage = AppointmentPlannerNearestTimeMessage.NotFound(duration)
                }
                AppointmentPlannerNearestSearchResult.Failure -> {
                    latest.nearestMessage = AppointmentPlannerNearestTimeMessage.Failed
                }
            }
            publish()
        }
    }

    /**
     * Confirms the effective start, explicit or default, through the coordinator. ACCEPTED_CLOSE
     * stores acceptedSelection, which makes readySession return null and so freezes all further
     * edits until consumeAcceptedSelection ends the session. Exceptions are treated as REJECTED
     * and shown as EDITOR_SESSION_CHANGED.
     */
    public fun confirmSelection() {
        val current = readySession() ?: return
        val resultingStart = resultingStart(current)
        if (resultingStart == null) {
            current.selectionFailure = AppointmentPlannerSelectionFailure.INVALID_TIME
            publish()
            return
        }
        val selection = AppointmentPlannerSelection(
            editorSession = current.request.editorSession,
            startsAt = resultingStart,
            durationMinutes = current.durationMinutes,
            zoneId = current.zoneId,
        )
        val result = try {
            selectionCoordinator.apply(selection)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppointmentPlannerApplyResult.REJECTED
        }
        when (result) {
            AppointmentPlannerApplyResult.ACCEPTED_CLOSE -> {
                current.selectionFailure = null
                current.acceptedSelection = selection
            }
            AppointmentPlannerApplyResult.HANDLED_KEEP_OPEN -> {
                current.selectionFailure = null
            }
            AppointmentPlannerApplyResult.REJECTED -> {
                current.selectionFailure = AppointmentPlannerSelectionFailure.EDITOR_SESSION_CHANGED
            }
        }
        publish()
    }

    /**
     * One-shot handoff: only a selection equal to the stored accepted one ends the session and
     * returns true; anything else leaves state untouched and returns false.
     */
    public fun consumeAcceptedSelection(selection: AppointmentPlannerSelection): Boolean {
        val current = session ?: return false
        if (current.acceptedSelection != selection) return false
        clearSession()
        return true
    }

    /**
     * Advances now on each call. When the local date has rolled over, a full load replaces now,
     * today and data and publishes when done; otherwise only fitting dates are recomputed and
     * published.
     */
    public fun tick() {
        val current = readySession() ?: return
        val instant = currentMinuteOrNull(current.zoneId) ?: return
        current.now = instant
        val today = ScheduleDate.fromInstantOrNull(instant, current.zoneId)
        if (today != null && today != current.todayDate) {
            current.todayDate = today
            // load publishes on completion, so the old state stays visible until then.
            load()
            return
        }
        refreshDerivedState(current)
        publish()
    }

    /**
     * Moves the selection to the found start and loads its month if needed; a start that cannot be
     * mapped to a date is silently ignored.
     */
    private fun applyNearestSearchResult(current: PlannerSession, startsAt: Instant) {
        val resultDate = ScheduleDate.fromInstantOrNull(startsAt, current.zoneId) ?: return
        current.selectedDate = resultDate
        current.selectedStart = startsAt
        current.nearestMessage = AppointmentPlannerNearestTimeMessage.Found(startsAt)
        showMonth(current, resultDate.toYearMonth())
    }

    private fun applySelection(current: PlannerSession, date: ScheduleDate) {
        cancelNearestSearch(current)
        current.selectedDate = date
        current.selectedStart = null
        current.nearestMessage = null
        current.selectionFailure = null
        showMonth(current, date.toYearMonth())
        // Picking a date from the month grid returns to the week view.
        if (current.isMonthExpanded) current.isMonthExpanded = false
        refreshDerivedState(current)
    }

    /**
     * Moves by seven days times direction; a step that would leave
     * firstSelectableDate..lastSelectableDate is ignored, not clamped. For example, from the 3rd
     * with the 1st as first selectable date, a step back is refused.
     */
    private fun stepWeek(current: PlannerSession, direction: Int) {
        val target = current.selectedDate.plusDaysOrNull(DAYS_PER_WEEK * direction) ?: return
        if (target < current.firstSelectableDate() || target > current.lastSelectableDate()) return
        applySelection(current, target)
        publish()
    }

    /**
     * Moving to today's month selects today, any other month selects its 1st; the chosen start is
     * cleared either way.
     */
    private fun stepMonth(current: PlannerSession, direction: Int) {
        val target = current.visibleMonth.plusMonthsOrNull(direction.toLong()) ?: return
        if (target < current.firstSelectableMonth() || target > current.lastSelectableMonth()) return
        cancelNearestSearch(current)
        current.nearestMessage = null
        val selected = if (target == current.todayDate.toYearMonth()) {
            current.todayDate
        } else {
            // The old date is kept if the 1st of the target month cannot be built.
            ScheduleDate.createOrNull(target.year, target.monthValue, 1) ?: current.selectedDate
        }
        current.selectedDate = selected
        current.selectedStart = null
        showMonth(current, target)
        refreshDerivedState(current)
        publish()
    }

    /**
     * Only an actual month change triggers a load, and since load cancels the previous job, rapid
     * stepping completes only the last month's load.
     */
    private fun showMonth(current: PlannerSession, month: YearMonth) {
        if (current.visibleMonth == month) return
        current.visibleMonth = month
        load()
    }

    private fun cancelNearestSearch(current: PlannerSession) {
        if (searchJob == null && !current.isSearchingNearestTime) return
        // The generation bump also guards a result that has already been computed but not yet
        // applied.
        searchGeneration = Math.incrementExact(searchGeneration)
        searchJob?.cancel()
        searchJob = null
        current.isSearchingNearestTime = false
    }

    /**
     * Loads the visible windows off the main path for the current session and month. A failure
     * only marks the session as loaded and failed, keeping earlier data; success replaces all
     * loaded data, including zone, now and today, then recomputes fitting dates, tells the
     * coordinator the display zone and publishes.
     */
    private fun load() {
        val current = session ?: return
        val expectedSessionId = sessionId
        val month = current.visibleMonth
        val request = current.request
        // Only one load runs at a time; a newer call cancels the older one.
        loadJob?.cancel()
        loadJob = coroutineScope.launch {
            val loaded = try {
                withContext(computationDispatcher) { loadVisibleWindows(request, month) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Results belonging to an ended session are dropped.
            if (expectedSessionId != sessionId) return@launch
            val latest = session ?: return@launch
            if (loaded == null) {
                latest.isLoaded = true
                latest.loadFailed = true
                publish()
                return@launch
            }
            latest.scheduleContext = loaded.context
            // The schedule's zone replaces the request's fallback zone for all later time
            // conversions.
            latest.zoneId = loaded.context.zoneId
            latest.now = loaded.now
            latest.todayDate = loaded.todayDate
            latest.daysByDate = loaded.daysByDate
            latest.appointments = loaded.appointments
            latest.calendarBlocks = loaded.calendarBlocks
            latest.clientNamesById = loaded.clientNamesById
            latest.isLoaded = true
            latest.loadFailed = false
            refreshDerivedState(latest)
            try {
                // Coordinator failures are ignored so a display-zone problem does not discard the
                // loaded data.
                selectionCoordinator.adoptDisplayZone(latest.request.editorSession, loaded.context.zoneId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
            // Checked again after the coordinator call so nothing is published for a session that
            // ended meanwhile.
            if (expectedSessionId != sessionId) return@launch
            publish()
        }
    }

    /**
     * Loads the schedule context, takes now and today in its zone, then fetches a window for each
     * required month, covering the month's length plus TRAILING_CONTEXT_DAYS from its 1st. Any
     * failed context, time or window makes the whole result null. Months are fetched in the order
     * visible, previous, next; for a date covered by two windows the later window's day wins,
     * while appointments, blocks and client names keep their first-seen entry.
     */
    internal suspend fun loadVisibleWindows(
        request: AppointmentPlannerRequest,
        visibleMonth: YearMonth,
    ): LoadedWindows? {
        val fallbackZoneId = request.fallbackZoneId
        val context = when (val result = availabilitySource.loadScheduleContext(fallbackZoneId)) {
            AppointmentPlannerScheduleContextResult.Failure -> return null
            is AppointmentPlannerScheduleContextResult.Ready -> result.context
        }
        val now = currentMinuteOrNull(context.zoneId) ?: return null
        val today = ScheduleDate.fromInstantOrNull(now, context.zoneId) ?: return null
        // If either bound overflows it is null, and that neighbour is then added without a limit.
        val minimumMonth = today.toYearMonth().plusMonthsOrNull(-AppointmentPlannerCopy.MONTHS_BACK.toLong())
        val maximumMonth = today.toYearMonth().plusMonthsOrNull(AppointmentPlannerCopy.MONTHS_AHEAD.toLong())
        // The neighbouring months are loaded as well, as long as they stay within the selectable range.
        val requiredMonths = buildList {
            // The visible month itself is always loaded, even outside the selectable range.
            add(visibleMonth)
            visibleMonth.plusMonthsOrNull(-1L)
                ?.takeIf { minimumMonth == null || it >= minimumMonth }
                ?.let { add(it) }
            visibleMonth.plusMonthsOrNull(1L)
                ?.takeIf { maximumMonth == null || it <= maximumMonth }
                ?.let { add(it) }
        }
        val days = LinkedHashMap<ScheduleDate, DayAvailability>()
        val appointments = LinkedHashMap<UUID, Appointment>()
        val blocks = LinkedHashMap<UUID, CalendarBlock>()
        val clientNames = LinkedHashMap<UUID, String?>()
        requiredMonths.forEach { month ->
            val startDate = ScheduleDate.createOrNull(month.year, month.monthValue, 1) ?: return@forEach
            val visibleLength = month.lengthOfMonth() +
                AppointmentPlannerAvailabilityRules.TRAILING_CONTEXT_DAYS
            val result = availabilitySource.loadWindow(
                startDate = startDate,
                dayCount = visibleLength,
                context = context,
                now = now,
                excludingAppointmentId = request.excludingAppointmentId,
            )
            val window = when (result) {
                // One failed window fails the entire load, so partial data is never returned.
                AppointmentPlannerWindowResult.Failure -> return null
                is AppointmentPlannerWindowResult.Ready -> result.window
            }
            window.days.forEach { days[it.date] = it }
            window.appointments.forEach { appointments.putIfAbsent(it.id, it) }
            window.calendarBlocks.forEach { blocks.putIfAbsent(it.id, it) }
            window.clientNamesById.forEach { (id, name) -> clientNames.putIfAbsent(id, name) }
        }
        return LoadedWindows(
            context = context,
            now = now,
            todayDate = today,
            daysByDate = Collections.unmodifiableMap(days.toMap()),
            appointments = appointments.values.toList(),
            calendarBlocks = blocks.values.toList(),
            clientNamesById = clientNames.toMap(),
        )
    }

    /**
     * Recomputes the set of loaded dates from today on that have at least one allowed start range
     * for the current duration. All loaded days are passed to the search, not just the one
     * checked. Unlike the ranges shown for the selected day, these are not clamped to now.
     */
    private fun refreshDerivedState(current: PlannerSession) {
        val allDays = current.daysByDate.values.sortedBy(DayAvailability::date)
        current.fittingDates = allDays.asSequence()
            .filter { it.date >= current.todayDate }
            .filter {
                AvailabilitySearch.allowedStartRanges(
                    date = it.date,
                    durationMinutes = current.durationMinutes,
                    days = allDays,
                ).isNotEmpty()
            }
            .map(DayAvailability::date)
            .toSet()
    }

    /**
     * Returns the session only when nothing has been accepted yet and the shown state is Ready or
     * Loading.
     */
    private fun readySession(): PlannerSession? {
        val current = session ?: return null
        if (current.acceptedSelection != null) return null
        val visible = mutableState.value
        return current.takeIf {
            visible is AppointmentPlannerUiState.Ready || visible is AppointmentPlannerUiState.Loading
        }
    }

    /**
     * Bumps the session id first so every coroutine in flight finds a mismatch; it leaves
     * mutableState and savedState to its callers.
     */
    private fun beginSession() {
        sessionId = Math.incrementExact(sessionId)
        loadJob?.cancel()
        loadJob = null
        searchJob?.cancel()
        searchJob = null
        session = null
        lastSavedSnapshot = null
    }

    /**
     * Also wipes saved state so a later activate cannot restore this session's choices.
     */
    private fun clearSession() {
        beginSession()
        savedState.clear()
        mutableState.value = AppointmentPlannerUiState.Inactive
    }

    /**
     * Does nothing without a session; the snapshot is saved only when it differs from the last one
     * saved.
     */
    private fun publish() {
        val current = session ?: return
        mutableState.value = current.toReadyState()
        val snapshot = AppointmentPlannerSavedSnapshot(
            request = current.request,
            selectedDate = current.selectedDate,
            selectedStart = current.selectedStart,
            durationMinutes = current.durationMinutes,
            isMonthExpanded = current.isMonthExpanded,
        )
        if (snapshot != lastSavedSnapshot) {
            lastSavedSnapshot = snapshot
            savedState.save(snapshot)
        }
    }

    /**
     * Builds the full UI state. A past selected day shows no ranges and no empty reason, and the
     * result card is null when no start can be found or the end overflows.
     */
    private fun PlannerSession.toReadyState(): AppointmentPlannerUiState.Ready {
        val orderedDays = daysByDate.values.sortedBy(DayAvailability::date)
        val selectedDayAvailability = daysByDate[selectedDate]
        val selectedDayIsPast = selectedDate < todayDate
        val ranges = if (selectedDayIsPast) {
            emptyList()
        } else {
            allowedRangesClampedByNow(selectedDate, orderedDays)
        }
        val result = resultingStart(this)?.let { start ->
            start.plusMinutesOrNull(durationMinutes)?.let { end ->
                AppointmentPlannerResultUiModel(
                    startsAt = start,
                    endsAt = end,
                    conflict = conflictKind(
                        availability = selectedDayAvailability,
                        start = start,
                        end = end,
                    ),
                )
            }
        }
        return AppointmentPlannerUiState.Ready(
            request = request,
            zoneId = zoneId,
            todayDate = todayDate,
            now = now,
            durationMinutes = durationMinutes,
            visibleMonth = visibleMonth,
            isMonthExpanded = isMonthExpanded,
            selectedDate = selectedDate,
            monthGrid = monthGrid(),
            canStepBack = canStepBack(),
            canStepForward = canStepForward(),
            isLoaded = isLoaded,
            loadFailed = loadFailed,
            isScheduleConfigured = scheduleContext?.isConfigured == true,
            selectedDay = AppointmentPlannerSelectedDayUiModel(
                date = selectedDate,
                isPast = selectedDayIsPast,
                hasData = selectedDayAvailability != null,
                ranges = ranges.map {
                    AppointmentPlannerStartRangeUiModel(
                        earliestStart = it.earliestStart,
                        latestStart = it.latestStart,
                        includesLatestStart = it.includesLatestStart,
                    )
                },
                emptyReason = if (selectedDayIsPast || ranges.isNotEmpty()) {
                    null
                } else {
                    selectedDayAvailability?.emptyReason()
                },
                showsScheduleCta = !selectedDayIsPast &&
                    ranges.isEmpty() &&
                    selectedDayAvailability?.state == DayAvailabilityState.UNCONFIGURED,
                canEditDay = scheduleContext?.isConfigured == true,
                entries = dayEntries(),
            ),
            result = result,
            nearestMessage = nearestMessage,
            isSearchingNearestTime = isSearchingNearestTime,
            selectionFailure = selectionFailure,
            acceptedSelection = acceptedSelection,
        )
    }

    /**
     * Lays the month out in Monday-first rows. Leading blanks equal the ISO weekday of the 1st
     * minus one, and the tail is padded to full weeks: a 31-day month starting on Wednesday gives
     * 2 + 31 = 33 cells, padded to 35, in 5 rows.
     */
    private fun PlannerSession.monthGrid(): AppointmentPlannerMonthUiModel {
        val firstDate = ScheduleDate.createOrNull(visibleMonth.year, visibleMonth.monthValue, 1)
        val dates = if (firstDate == null) {
            emptyList()
        } else {
            List(visibleMonth.lengthOfMonth()) { firstDate.plusDaysOrNull(it) }.filterNotNull()
        }
        val firstWeekday = dates.firstOrNull()?.let { date ->
            LocalDate.of(date.year, date.month, date.day).dayOfWeek.value
        } ?: 1
        val cells = mutableListOf<AppointmentPlannerDayCellUiModel?>()
        repeat(firstWeekday - 1) { cells += null }
        dates.forEach { date -> cells += dayCell(date) }
        while (cells.size % DAYS_PER_WEEK != 0) cells += null
        val weeks = cells.chunked(DAYS_PER_WEEK)
        val selectedWeek = weeks.indexOfFirst { week ->
            week.any { it?.date == selectedDate }
        }.coerceAtLeast(0)
        return AppointmentPlannerMonthUiModel(
            yearMonth = visibleMonth,
            rows = weeks,
            selectedWeekIndex = selectedWeek,
        )
    }

    /**
     * A tile is shown for a non-past day that either fits the duration or is in a working state.
     * Its fill is the load fraction when it fits, full (1.0) for a working day that does not fit,
     * and absent otherwise.
     */
    private fun PlannerSession.dayCell(date: ScheduleDate): AppointmentPlannerDayCellUiModel {
        val availability = daysByDate[date]
        val isPast = date < todayDate
        val fits = date in fittingDates
        // A day without loaded data has a null state, which is not in the set.
        val isWorking = availability?.state in WORKING_TILE_STATES
        return AppointmentPlannerDayCellUiModel(
            date = date,
            state = availability?.state,
            isToday = date == todayDate,
            isPast = isPast,
            fits = fits,
            showsTile = !isPast && (isWorking || fits),
            fillFraction = when {
                isPast -> null
                fits -> availability?.loadFraction
                isWorking -> 1.0
                else -> null
            },
            occupiedFraction = availability?.occupiedFraction,
        )
    }

    /**
     * Ranges that begin before now are rebuilt to start at now, and ranges for which createOrNull
     * returns null are dropped. For example, at 11:30 a 09:00 to 17:00 range becomes 11:30 to
     * 17:00.
     */
    private fun PlannerSession.allowedRangesClampedByNow(
        date: ScheduleDate,
        allDays: List<DayAvailability>,
    ): List<AllowedStartRange> =
        AvailabilitySearch.allowedStartRanges(date, durationMinutes, allDays).mapNotNull { range ->
            if (range.earliestStart < now) {
                AllowedStartRange.createOrNull(
                    earliestStart = now,
                    latestStart = range.latestStart,
                    includesLatestStart = range.includesLatestStart,
                )
            } else {
                range
            }
        }

    /**
     * Lists appointments and calendar blocks that overlap the selected day in the session zone,
     * including those spanning midnight, sorted by start and then end.
     */
    private fun PlannerSession.dayEntries(): List<AppointmentPlannerDayEntryUiModel> {
        val dayStart = selectedDate.startOfDayOrNull(zoneId) ?: return emptyList()
        val dayEnd = selectedDate.plusDaysOrNull(1)?.startOfDayOrNull(zoneId) ?: return emptyList()
        // Strict comparisons exclude entries that end exactly at the day's start or begin exactly
        // at the next day's start.
        val appointmentEntries = appointments
            .filter { it.startsAt < dayEnd && it.endsAt > dayStart }
            .map {
                AppointmentPlannerDayEntryUiModel(
                    id = it.id,
                    title = clientNamesById[it.clientId] ?: FALLBACK_CLIENT_TITLE,
                    start = it.startsAt,
                    end = it.endsAt,
                    isEvent = false,
                )
            }
        val blockEntries = calendarBlocks
            .filter { it.startsAt < dayEnd && it.endsAt > dayStart }
            .map {
                AppointmentPlannerDayEntryUiModel(
                    id = it.id,
                    title = it.title,
                    start = it.startsAt,
                    end = it.endsAt,
                    isEvent = true,
                )
            }
        return (appointmentEntries + blockEntries).sortedWith(
            compareBy<AppointmentPlannerDayEntryUiModel> { it.start }
                .then(compareBy { it.end }),
        )
    }

    /**
     * Reports the most specific conflict: appointment before calendar block before outside
     * schedule. Missing availability or an empty or inverted interval gives no conflict.
     */
    private fun conflictKind(
        availability: DayAvailability?,
        start: Instant,
        end: Instant,
    ): AppointmentPlannerConflictKind? {
        if (availability == null || start >= end) return null
        val conflicts = availability.conflicts(InstantInterval(start, end))
        if (conflicts.isEmpty()) return null
        return when {
            conflicts.any { it.source is SchedulingConflictSource.Appointment } ->
                AppointmentPlannerConflictKind.APPOINTMENT
            conflicts.any { it.source is SchedulingConflictSource.CalendarBlock } ->
                AppointmentPlannerConflictKind.CALENDAR_BLOCK
            else -> AppointmentPlannerConflictKind.OUTSIDE_SCHEDULE
        }
    }

    /**
     * An explicit start on the selected date is used as is; one on another day keeps its time of
     * day with seconds dropped; otherwise the default start applies.
     */
    private fun resultingStart(current: PlannerSession): Instant? {
        val selectedStart = current.selectedStart ?: return defaultStart(current)
        if (ScheduleDate.fromInstantOrNull(selectedStart, current.zoneId) == current.selectedDate) {
            return selectedStart
        }
        // A start picked on another day keeps its time of day on the selected date.
        return selectedStart.withDateOrNull(current.selectedDate, current.zoneId) ?: defaultStart(current)
    }

    /**
     * For today or later, uses the earliest start of the first clamped range. Otherwise, or when
     * there is none, it moves the request's time of day onto the selected date, falling back to
     * 09:00; for example, a past day with a 14:20 request yields 14:20 on that day.
     */
    private fun defaultStart(current: PlannerSession): Instant? {
        if (current.selectedDate >= current.todayDate) {
            val allDays = current.daysByDate.values.sortedBy(DayAvailability::date)
            val firstRange = current.allowedRangesClampedByNow(current.selectedDate, allDays).firstOrNull()
            if (firstRange != null) return firstRange.earliestStart
        }
        return current.request.startsAt.withDateOrNull(current.selectedDate, current.zoneId)
            ?: current.selectedDate.atTimeOrNull(FALLBACK_START_TIME, current.zoneId)
    }

    private fun DayAvailability.emptyReason(): AppointmentPlannerEmptyReason = when (state) {
        DayAvailabilityState.UNCONFIGURED -> AppointmentPlannerEmptyReason.UNCONFIGURED
        DayAvailabilityState.DAY_OFF -> AppointmentPlannerEmptyReason.DAY_OFF
        DayAvailabilityState.FINISHED -> AppointmentPlannerEmptyReason.FINISHED
        DayAvailabilityState.FULLY_BOOKED -> AppointmentPlannerEmptyReason.FULLY_BOOKED
        // An available day without ranges means no gap is long enough for the chosen duration.
        DayAvailabilityState.AVAILABLE -> AppointmentPlannerEmptyReason.INSUFFICIENT_DURATION
    }

    /**
     * Only DateTimeException is mapped to null; other exceptions propagate to the caller.
     */
    private fun currentMinuteOrNull(zoneId: ZoneId): Instant? = try {
        AppointmentPlannerTimeRules.ceilingToMinuteOrNull(clock.instant(), zoneId)
    } catch (e: DateTimeException) {
        null
    }

    /**
     * Result of one successful load; load copies every field into the session, replacing earlier
     * data wholesale.
     */
    internal class LoadedWindows(
        val context: AppointmentPlannerScheduleContext,
        val now: Instant,
        val todayDate: ScheduleDate,
        val daysByDate: Map<ScheduleDate, DayAvailability>,
        val appointments: List<Appointment>,
        val calendarBlocks: List<CalendarBlock>,
        val clientNamesById: Map<UUID, String?>,
    )

    /**
     * Mutable state for one activation: the constructor values come from activate, and the rest is
     * filled by load and the user actions.
     */
    private class PlannerSession(
        val request: AppointmentPlannerRequest,
        var zoneId: ZoneId,
        var now: Instant,
        var todayDate: ScheduleDate,
        var durationMinutes: Int,
        var selectedDate: ScheduleDate,
        var selectedStart: Instant?,
        var isMonthExpanded: Boolean,
        var visibleMonth: YearMonth,
    ) {
        /**
         * isLoaded false means the first load is pending; true with loadFailed true means the
         * latest load failed.
         */
        var isLoaded: Boolean = false
        var loadFailed: Boolean = false
        var scheduleContext: AppointmentPlannerScheduleContext? = null
        var daysByDate: Map<ScheduleDate, DayAvailability> = emptyMap()
        var appointments: List<Appointment> = emptyList()
        var calendarBlocks: List<CalendarBlock> = emptyList()
        var clientNamesById: Map<UUID, String?> = emptyMap()
        /**
         * Derived from daysByDate, durationMinutes and todayDate, and valid only after
         * refreshDerivedState.
         */
        var fittingDates: Set<ScheduleDate> = emptySet()
        var isSearchingNearestTime: Boolean = false
        var nearestMessage: AppointmentPlannerNearestTimeMessage? = null
        var selectionFailure: AppointmentPlannerSelectionFailure? = null
        /**
         * Once set, readySession refuses all actions until consumeAcceptedSelection or a new
         * session.
         */
        var acceptedSelection: AppointmentPlannerSelection? = null

        /**
         * MONTHS_BACK months before today's month, or today's month itself when that arithmetic
         * fails.
         */
        fun firstSelectableMonth(): YearMonth = todayDate.toYearMonth().plusMonthsOrNull(-AppointmentPlannerCopy.MONTHS_BACK.toLong()) ?: todayDate.toYearMonth()

        fun lastSelectableMonth(): YearMonth = todayDate.toYearMonth().plusMonthsOrNull(AppointmentPlannerCopy.MONTHS_AHEAD.toLong()) ?: todayDate.toYearMonth()

        fun firstSelectableDate(): ScheduleDate {
            val month = firstSelectableMonth()
            return ScheduleDate.createOrNull(month.year, month.monthValue, 1) ?: todayDate
        }

        /**
         * The selectable range runs from the 1st of the first selectable month to the last day of
         * the last selectable month.
         */
        fun lastSelectableDate(): ScheduleDate {
            val month = lastSelectableMonth()
            return ScheduleDate.createOrNull(month.year, month.monthValue, month.lengthOfMonth()) ?: todayDate
        }

        /**
         * Uses the same bounds as stepWeek and stepMonth, so the button is enabled exactly when a
         * single step back would be taken; if the week shift fails, the selected date itself is
         * compared.
         */
        fun canStepBack(): Boolean = if (isMonthExpanded) {
            visibleMonth > firstSelectableMonth()
        } else {
            selectedDate.plusDaysOrNull(-DAYS_PER_WEEK)
                .let { it ?: selectedDate } >= firstSelectableDate()
        }

        fun canStepForward(): Boolean = if (isMonthExpanded) {
            visibleMonth < lastSelectableMonth()
        } else {
            selectedDate.plusDaysOrNull(DAYS_PER_WEEK)
                .let { it ?: selectedDate } <= lastSelectableDate()
        }
    }

    private companion object {
        const val DAYS_PER_WEEK: Int = 7
        /**
         * Title used for an appointment whose client has no known name.
         */
        const val FALLBACK_CLIENT_TITLE: String = "Клиент"
        /**
         * Start used when neither a free range nor the request's time of day can be placed on the
         * selected date.
         */
        val FALLBACK_START_TIME: LocalTime = LocalTime.of(9, 0)
        /**
         * States drawn as a day tile even when the duration does not fit.
         */
        val WORKING_TILE_STATES: Set<DayAvailabilityState> = setOf(
            DayAvailabilityState.AVAILABLE,
            DayAvailabilityState.FULLY_BOOKED,
            DayAvailabilityState.FINISHED,
        )
    }
}

internal fun ScheduleDate.toYearMonth(): YearMonth = YearMonth.of(year, month)

// Returns null when the result falls outside years 1..9999 or overflows.
internal fun YearMonth.plusMonthsOrNull(months: Long): YearMonth? = try {
    plusMonths(months).takeIf { it.year in 1..9999 }
} catch (_: DateTimeException) {
    null
} catch (_: ArithmeticException) {
    null
}

/**
 * Multiplying by 60L widens to Long so large minute counts cannot overflow Int.
 */
private fun Instant.plusMinutesOrNull(minutes: Int): Instant? = try {
    plusSeconds(minutes * 60L)
} catch (_: DateTimeException) {
    null
} catch (_: ArithmeticException) {
    null
}

/**
 * Resolves the wall-clock time in the zone with standard java.time rules for gaps and overlaps; an
 * invalid date gives null.
 */
private fun ScheduleDate.atTimeOrNull(
    time: LocalTime,
    zoneId: ZoneId,
): Instant? = try {
    LocalDateTime.of(
        LocalDate.of(year, month, day),
        time,
    ).atZone(zoneId).toInstant()
} catch (_: DateTimeException) {
    null
} catch (_: ArithmeticException) {
    null
}

/**
 * Keeps the instant's wall-clock time in the zone with seconds and nanos dropped, then places it
 * on the given date; for example 14:37:45 becomes 14:37 on the target day.
 */
private fun Instant.withDateOrNull(
    date: ScheduleDate,
    zoneId: ZoneId,
): Instant? = try {
    val time = atZone(zoneId)
        .toLocalTime()
        .withSecond(0)
        .withNano(0)
    LocalDateTime.of(
        LocalDate.of(date.year, date.month, date.day),
        time,
    ).atZone(zoneId).toInstant()
} catch (_: DateTimeException) {
    null
} catch (_: ArithmeticException) {
    null
}

/**
 * Infix alias for thenComparing, used to sort day entries by start and then end.
 */
private infix fun <T : Any> Comparator<T?>.then(
    other: Comparator<in T?>,
): Comparator<T?> = thenComparing(other)
