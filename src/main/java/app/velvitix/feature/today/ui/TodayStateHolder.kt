/*
 * Turns a clock-driven presentation context, an appointment query and a shared schedule snapshot
 * into one Today UI state. The context fixes the current scope. Each distinct scope, combined with
 * a retry counter, starts a fresh appointment query. The scheduling query also restarts whenever
 * the retained schedule snapshot changes. Both query streams are folded by scan into retained
 * values tagged with their scope, and the final combine projects a retained value only when its
 * scope matches the current context. All derived flows share a grace-period WhileSubscribed
 * policy, so nothing is queried until state is collected.
 */
package app.velvitix.feature.today.ui

import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.scheduling.AppointmentSeriesTailIndex
import app.velvitix.core.domain.scheduling.DayAvailability
import app.velvitix.core.domain.scheduling.PersistedScheduleAdapter
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.domain.scheduling.SchedulingBlocker
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot
import app.velvitix.feature.scheduling.ui.SchedulingSnapshotReadPresenter
import app.velvitix.feature.today.data.TodayAppointmentReadSnapshot
import app.velvitix.feature.today.data.TodayReadSource
import app.velvitix.feature.today.data.TodaySchedulingReadSnapshot
import app.velvitix.feature.today.domain.TodayAppointmentAgendaProjector
import app.velvitix.feature.today.domain.TodayAppointmentScope
import app.velvitix.feature.today.domain.TodayEventAgendaProjector
import app.velvitix.feature.today.domain.TodayHeadline
import app.velvitix.feature.today.domain.TodayHeadlineProjector
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.catch
import kotlin.comparisons.compareBy

/**
 * Derives Today state from the appointment and scheduling read sources. Callers invoke the
 * refresh/tick/retry methods; this class only republishes derived Today state.
 */
internal class TodayStateHolder(
    private val queries: TodayReadSource,
    private val schedulingSnapshotPresenter: SchedulingSnapshotReadPresenter,
    private val clock: Clock,
    private val zoneIdProvider: ZoneIdProvider,
    scope: CoroutineScope,
    initialLocale: Locale,
    initialIs24Hour: Boolean,
) {
    /**
     * Single source of the current scope, instant, locale and time format; every derived flow
     * starts from it, and tick or refresh always replace it whole.
     */
    private val presentationContext: MutableStateFlow<TodayPresentationContext>
    /**
     * Each increment makes combine emit a new request, so flatMapLatest cancels and restarts the
     * appointment query even for an unchanged scope.
     */
    private val appointmentRetryGeneration: MutableStateFlow<Long> = MutableStateFlow(0L)
    /**
     * Bumped together with the presenter reload so the scheduling reads re-query even if the
     * retained snapshot stays the same.
     */
    private val schedulingRetryGeneration: MutableStateFlow<Long> = MutableStateFlow(0L)
    /**
     * Holds the last appointment snapshot with the scope it was loaded for and an error flag; the
     * projections compare that scope with the context before using the value.
     */
    private val appointmentSource: StateFlow<RetainedSource<TodayAppointmentReadSnapshot>>
    private val retainedScheduleSnapshot: StateFlow<RetainedScheduleSnapshot>
    private val schedulingSource: StateFlow<RetainedSource<TodaySchedulingAggregate>>
    val state: StateFlow<TodayUiState>

    init {
        presentationContext = MutableStateFlow(
            createPresentationContext(
                now = clock.instant(),
                zoneId = zoneIdProvider.currentZoneId(),
                locale = initialLocale,
                is24Hour = initialIs24Hour,
            ),
        )
        // Only a scope change or a retry restarts the query, because distinctScopes drops equal
        // scopes and a tick inside the same scope leaves the running query alone. When the
        // upstream restarts after the sharing timeout, scan starts again from an empty
        // RetainedSource, so earlier values are not carried over.
        appointmentSource = presentationContext
            .map { context -> context.scope }
            .distinctScopes()
            .combine(appointmentRetryGeneration) { scope, generation ->
                ScopedRequest(scope, generation)
            }
            .flatMapLatest { request ->
                observeAppointments(request.scope)
            }
            // Keeps the last value of a scope and marks failures instead of dropping it.
            .scan(RetainedSource<TodayAppointmentReadSnapshot>()) { retained, update -> retained.reduce(update) }
            .stateIn(scope, SHARING_STARTED, RetainedSource())

        retainedScheduleSnapshot = schedulingSnapshotPresenter.schedulingSnapshotState
            // Loading and Error keep the last snapshot, so the loaded schedule stays in place while
            // the presenter is reloading.
            .scan(RetainedScheduleSnapshot()) { retained, snapshot -> retained.reduce(snapshot) }
            .stateIn(scope, SHARING_STARTED, RetainedScheduleSnapshot())

        // Three inputs restart the scheduling reads: a new scope, a new retained schedule snapshot
        // (the query zone comes from it) and a retry. For example, when a presenter reload changes
        // the retained value, flatMapLatest drops the old reads and emits Loading for the same
        // scope before the new reads arrive.
        schedulingSource = combine(
            presentationContext
                .map { context -> context.scope }
                .distinctScopes(),
            retainedScheduleSnapshot,
            schedulingRetryGeneration,
        ) { scope, schedule, generation ->
            SchedulingRequest(scope = scope, schedule = schedule, generation = generation)
        }
            .flatMapLatest { request ->
                observeScheduling(request)
            }
            // Keeps the last value of a scope and marks failures instead of dropping it.
            .scan(RetainedSource<TodaySchedulingAggregate>()) { retained, update -> retained.reduce(update) }
            .stateIn(scope, SHARING_STARTED, RetainedSource())

        // Recomputes every projection on each context emission, including each tick, since the
        // agendas and availability depend on now.
        state = combine(presentationContext, appointmentSource, schedulingSource) { context, appointments, scheduling ->
            TodayUiState(
                scope = context.scope,
                now = context.now,
                locale = context.locale,
                is24Hour = context.is24Hour,
                headline = projectHeadline(context, appointments, scheduling),
                appointments = projectAppointments(context, appointments),
                scheduling = projectScheduling(context, scheduling),
            )
        }.stateIn(
            scope,
            SHARING_STARTED,
            initialUiState(presentationContext.value),
        )
    }

    /**
     * Republishes from an infrastructure-owned instant plus caller-supplied locale/time-format.
     */
    fun refreshPresentationContext(locale: Locale, is24Hour: Boolean) {
        // Reads the clock and the zone fresh, so a zone change also takes effect here; throws if
        // the instant has no supported scope.
        presentationContext.value = createPresentationContext(
            now = clock.instant(),
            zoneId = zoneIdProvider.currentZoneId(),
            locale = locale,
            is24Hour = is24Hour,
        )
    }

    /**
     * Lets an owner-owned seam advance displayed time while preserving the latest locale inputs.
     */
    fun tick() {
        // If the new instant maps to a different scope, both queries restart; otherwise only now
        // changes and the projections rerun against the existing data.
        val current = presentationContext.value
        presentationContext.value = createPresentationContext(
            now = clock.instant(),
            zoneId = zoneIdProvider.currentZoneId(),
            locale = current.locale,
            is24Hour = current.is24Hour,
        )
    }

    fun retryAppointments() {
        // incrementExact throws ArithmeticException instead of wrapping once the counter reaches
        // Long.MAX_VALUE.
        appointmentRetryGeneration.update { Math.incrementExact(it) }
    }

    fun retryScheduling() {
        // Both steps are needed because the presenter reload may leave the snapshot equal, and
        // only the generation bump guarantees the reads restart.
        schedulingSnapshotPresenter.retrySchedulingSnapshot()
        schedulingRetryGeneration.update { Math.incrementExact(it) }
    }

    private fun projectAppointments(
        context: TodayPresentationContext,
        retained: RetainedSource<TodayAppointmentReadSnapshot>,
    ): TodaySourceUiState<TodayAppointmentContent> {
        // Uses the retained value only for the current scope. After a scope change, the retained
        // value still carries the old scope until the new query emits, so the UI shows Loading
        // rather than the previous scope's agenda. Failed is returned only for an error recorded
        // against the current scope with no usable value.
        val source = retained.value?.takeIf { retained.scope == context.scope } ?: return when {
            retained.hasError && retained.scope == context.scope -> TodaySourceUiState.Failed
            else -> TodaySourceUiState.Loading
        }

        val agenda = TodayAppointmentAgendaProjector.project(source.today, context.scope, context.now)
        // Picks the earliest non-closed appointment of tomorrow by start, then creation time, then
        // id; it is null when the list is empty or every appointment is closed.
        val firstTomorrowOpen = source.tomorrowOpen
            .asSequence()
            .filter { !it.status.isClosed }
            .sortedWith(OPEN_APPOINTMENT_ORDERING)
            .firstOrNull()
        // hasRefreshFailure is true when the last update for this scope was an error but an
        // earlier value was kept.
        return TodaySourceUiState.Ready(
            value = TodayAppointmentContent(
                agenda = agenda,
                pastOpenDays = TodayAppointmentAgendaProjector.projectPastOpen(source.pastOpenCandidates, context.scope, context.now),
                firstTomorrowOpen = firstTomorrowOpen,
                hasLaterOpen = source.hasLaterOpen,
                clientsById = source.clientsById,
                packagesById = source.packagesById,
                packageUsagesByAppointmentId = source.packageUsagesByAppointmentId,
                seriesTailIndex = AppointmentSeriesTailIndex.from(source.seriesTailMembers, context.now),
            ),
            hasRefreshFailure = retained.hasError,
        )
    }

    private fun projectHeadline(
        context: TodayPresentationContext,
        appointments: RetainedSource<TodayAppointmentReadSnapshot>,
        scheduling: RetainedSource<TodaySchedulingAggregate>,
    ): TodayHeadline? {
        // No headline appears until appointments for the current scope exist. Scheduling is
        // optional: missing or mismatched reads just contribute no calendar blocks, so the
        // headline never waits for scheduling.
        val source = appointments.value?.takeIf { appointments.scope == context.scope } ?: return null
        val schedulingReads = scheduling.value?.takeIf { scheduling.scope == context.scope }?.reads
        return TodayHeadlineProjector.project(
            todayAppointments = source.today,
            calendarBlocks = schedulingReads?.displayCalendarBlocks.orEmpty(),
            tomorrowAppointments = source.tomorrowOpen,
            hasLaterOpenAppointments = source.hasLaterOpen,
            scope = context.scope,
            now = context.now,
        )
    }

    private fun projectScheduling(
        context: TodayPresentationContext,
        retained: RetainedSource<TodaySchedulingAggregate>,
    ): TodaySourceUiState<TodaySchedulingContent> {
        val source = retained.value?.takeIf { retained.scope == context.scope } ?: return when {
            retained.hasError && retained.scope == context.scope -> TodaySourceUiState.Failed
            else -> TodaySourceUiState.Loading
        }

        // A snapshot that cannot yield a resolver counts as Failed even though the reads loaded.
        val resolver = PersistedScheduleAdapter.resolverOrNull(source.scheduleSnapshot) ?: return TodaySourceUiState.Failed
        // The zone comes from the schedule snapshot, falling back to the scope's zone; the same
        // call chose the zone for the reads query, and here it also drives nowDate and
        // availability.
        val zoneId = PersistedScheduleAdapter.zoneId(source.scheduleSnapshot, context.scope.zoneId)
        val blockers = SchedulingBlocker.from(
            appointments = source.reads.availabilityAppointments,
            calendarBlocks = source.reads.availabilityCalendarBlocks,
        )
        // Availability is computed only when now maps to a schedule date and the scope date is
        // that date or later. For a past scope, or when now has no date in that zone, it stays
        // null while events are still listed.
        val nowDate = ScheduleDate.fromInstantOrNull(context.now, zoneId)
        return TodaySourceUiState.Ready(
            value = TodaySchedulingContent(
                events = TodayEventAgendaProjector.project(source.reads.displayCalendarBlocks, context.scope),
                availability = context.scope.takeIf { nowDate != null && it.date >= nowDate }?.let { scope ->
                    DayAvailability.calculate(
                        date = scope.date,
                        workday = resolver.resolve(scope.date),
                        blockers = blockers,
                        now = context.now,
                        zoneId = zoneId,
                    )
                },
                scheduleZoneId = zoneId,
            ),
            hasRefreshFailure = retained.hasError,
        )
    }

    /**
     * Emits Loading first, then one update per query result, and any non-Success mapping result
     * becomes Error. An exception turns into a single Error and ends the stream, so only a new
     * scope or retryAppointments queries again.
     */
    internal fun observeAppointments(scope: TodayAppointmentScope): Flow<SourceUpdate<TodayAppointmentReadSnapshot>> =
        queries.observeAppointments(scope)
            .map<EntityMappingResult<TodayAppointmentReadSnapshot>, SourceUpdate<TodayAppointmentReadSnapshot>> { result ->
                when (result) {
                    is EntityMappingResult.Success -> SourceUpdate.Ready(scope, result.value, hasError = false)
                    else -> SourceUpdate.Error(scope)
                }
            }
            .catch { emit(SourceUpdate.Error(scope)) }
            .onStart { emit(SourceUpdate.Loading(scope)) }

    internal fun observeScheduling(request: SchedulingRequest): Flow<SourceUpdate<TodaySchedulingAggregate>> {
        // Without a retained snapshot no reads are queried. The request resolves to a single Error
        // when the snapshot failed, and to Loading otherwise, then waits for the next snapshot or
        // retry.
        val scheduleSnapshot = request.schedule.value ?: return flowOf(
            if (request.schedule.hasError) {
                SourceUpdate.Error(request.scope)
            } else {
                SourceUpdate.Loading(request.scope)
            },
        )
        val zoneId = PersistedScheduleAdapter.zoneId(scheduleSnapshot.value, request.scope.zoneId)
        return queries.observeScheduling(request.scope, zoneId)
            .map<EntityMappingResult<TodaySchedulingReadSnapshot>, SourceUpdate<TodaySchedulingAggregate>> { result ->
                when (result) {
                    is EntityMappingResult.Success -> SourceUpdate.Ready(
                        request.scope,
                        TodaySchedulingAggregate(
                            scheduleSnapshot = scheduleSnapshot.value,
                            reads = result.value,
                        ),
                        // A schedule snapshot that failed to reload still flags the fresh reads.
                        hasError = request.schedule.hasError,
                    )
                    else -> SourceUpdate.Error(request.scope)
                }
            }
            .catch { emit(SourceUpdate.Error(request.scope)) }
            .onStart { emit(SourceUpdate.Loading(request.scope)) }
    }

    private fun createPresentationContext(
        now: Instant,
        zoneId: ZoneId,
        locale: Locale,
        is24Hour: Boolean,
    ): TodayPresentationContext {
        // requireNotNull throws IllegalArgumentException when the instant has no supported scope,
        // which fails construction from init, or the tick and refresh calls.
        val scope = requireNotNull(TodayAppointmentScope.containingOrNull(now, zoneId)) {
            "Current instant must map to a supported Today civil date"
        }
        return TodayPresentationContext(
            scope = scope,
            now = now,
            locale = locale,
            is24Hour = is24Hour,
        )
    }

    /**
     * Serves as the state's starting value before collection; it reuses the construction-time
     * context, so its now can lag until the first combine emission.
     */
    private fun initialUiState(context: TodayPresentationContext): TodayUiState =
        TodayUiState(
            scope = context.scope,
            now = context.now,
            locale = context.locale,
            is24Hour = context.is24Hour,
            headline = null,
            appointments = TodaySourceUiState.Loading,
            scheduling = TodaySourceUiState.Loading,
        )

    /**
     * Carries the generation only so that each retry produces a new emission; observeScheduling
     * itself ignores it.
     */
    internal data class SchedulingRequest(
        val scope: TodayAppointmentScope,
        val schedule: RetainedScheduleSnapshot,
        val generation: Long,
    )

    internal data class ScopedRequest(
        val scope: TodayAppointmentScope,
        val generation: Long,
    )

    /**
     * Pairs the reads with the snapshot that chose their zone, so projectScheduling resolves the
     * workday from the same snapshot the reads were queried with.
     */
    internal data class TodaySchedulingAggregate(
        val scheduleSnapshot: WorkScheduleSnapshot?,
        val reads: TodaySchedulingReadSnapshot,
    )

    private companion object {
        /** Keeps upstream sharing alive across a configuration change. */
        const val CONFIGURATION_CHANGE_GRACE_MILLIS: Long = 5_000L

        // The upstream stops 5,000 ms after the last collector leaves. With zero replay
        // expiration, the next collector first sees the construction-time initial state, and the
        // scans restart empty.
        val SHARING_STARTED = SharingStarted.WhileSubscribed(CONFIGURATION_CHANGE_GRACE_MILLIS, 0L)

        // Ordering uses the start, then the creation instant. The id string breaks exact ties so
        // the chosen appointment is deterministic.
        val OPEN_APPOINTMENT_ORDERING = compareBy<Appointment>(
            { it.startsAt },
            { it.createdAt },
            { it.id.toString() },
        )
    }
}

/**
 * Relies on TodayAppointmentScope equality: consecutive equal scopes are dropped, so only a real
 * scope change reaches the queries.
 */
private fun Flow<TodayAppointmentScope>.distinctScopes(): Flow<TodayAppointmentScope> =
    distinctUntilChanged()
