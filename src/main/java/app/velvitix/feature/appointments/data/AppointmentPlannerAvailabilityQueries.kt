/*
 * Gathers what an appointment planner needs in order to show free time. loadScheduleContext reads
 * the active work schedule and turns it into a resolver and a time zone. loadWindow then takes
 * that context and, for a run of days, loads the appointments and calendar blocks that block
 * scheduling, builds the available days from them and can add client names. Each repository flow
 * is read once with first(). Any mapping failure or date that cannot be resolved makes the whole
 * result Failure instead of a partial window. Both blocker lists are cut to the window and sorted
 * into a fixed order.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.AppointmentRepository
import app.velvitix.core.data.repository.CalendarBlockRepository
import app.velvitix.core.data.repository.ClientRepository
import app.velvitix.core.data.repository.WorkScheduleSnapshotRepository
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.scheduling.AvailabilitySearch
import app.velvitix.core.domain.scheduling.PersistedScheduleAdapter
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.domain.scheduling.SchedulingBlocker
import app.velvitix.core.domain.time.InstantInterval
import kotlinx.coroutines.flow.first
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

class AppointmentPlannerAvailabilityQueries(
    private val workScheduleSnapshotRepository: WorkScheduleSnapshotRepository,
    private val appointmentRepository: AppointmentRepository,
    private val calendarBlockRepository: CalendarBlockRepository,
    private val clientRepository: ClientRepository,
) : AppointmentPlannerAvailabilitySource {
    override suspend fun loadScheduleContext(fallbackZoneId: ZoneId): AppointmentPlannerScheduleContextResult {
        val snapshotResult = workScheduleSnapshotRepository.observeActiveSnapshot().first()
        val snapshot = when (snapshotResult) {
            is EntityMappingResult.Failure -> return AppointmentPlannerScheduleContextResult.Failure
            is EntityMappingResult.Success -> snapshotResult.value
        }

        val resolver = PersistedScheduleAdapter.resolverOrNull(snapshot)
            ?: return AppointmentPlannerScheduleContextResult.Failure
        // isConfigured records only whether an active snapshot was present. The resolver and the
        // zone both come from the adapter, which is given fallbackZoneId to use for the zone.
        return AppointmentPlannerScheduleContextResult.Ready(
            AppointmentPlannerScheduleContext(
                zoneId = PersistedScheduleAdapter.zoneId(snapshot, fallbackZoneId),
                resolver = resolver,
                isConfigured = snapshot != null,
            ),
        )
    }

    override suspend fun loadWindow(
        startDate: ScheduleDate,
        dayCount: Int,
        context: AppointmentPlannerScheduleContext,
        now: Instant,
        excludingAppointmentId: UUID?,
        includeClientNames: Boolean,
    ): AppointmentPlannerWindowResult {
        // A day count of zero or less fails at once, so later code always works on at least one
        // day.
        if (dayCount <= 0) {
            return AppointmentPlannerWindowResult.Failure
        }

        val windowStart = startDate.startOfDayOrNull(context.zoneId)
            ?: return AppointmentPlannerWindowResult.Failure
        // The query reaches one day past the horizon. For example, startDate Monday with dayCount
        // 3 gives an exclusive end date of Friday, so the window runs from the start of Monday to
        // the start of Friday.
        val endExclusiveDate = startDate.plusDaysOrNull(dayCount + QUERY_TRAILING_DAY_COUNT)
            ?: return AppointmentPlannerWindowResult.Failure
        val windowEnd = endExclusiveDate.startOfDayOrNull(context.zoneId)
            ?: return AppointmentPlannerWindowResult.Failure
        // An empty or inverted interval fails here and is never sent to the repositories.
        if (windowStart >= windowEnd) {
            return AppointmentPlannerWindowResult.Failure
        }

        val window = InstantInterval(windowStart, windowEnd)
        // Reaches back far enough to fetch appointments that started earlier but still run into the window.
        val queryWindow = InstantInterval(
            start = windowStart.minusMaximumAppointmentDurationOrNull()
                ?: return AppointmentPlannerWindowResult.Failure,
            endExclusive = windowEnd,
        )
        // Appointments are fetched over the widened window, then trimmed back to those that
        // overlap the real half-open window. An appointment ending exactly at windowStart is
        // dropped. The appointment matching excludingAppointmentId is removed; when that id is
        // null, none are removed.
        val appointments = when (
            val result = appointmentRepository.observeVisibleInWindow(queryWindow).first()
        ) {
            is EntityMappingResult.Failure -> return AppointmentPlannerWindowResult.Failure
            is EntityMappingResult.Success -> result.value
        }
            .filter { appointment -> appointment.blocksScheduling }
            .filter { appointment -> appointment.id != excludingAppointmentId }
            .filter { appointment ->
                appointment.endsAt > windowStart && appointment.startsAt < windowEnd
            }
            .sortedWith(APPOINTMENT_ORDERING)

        // Blocks are queried over the real window, not the widened one. The results are still
        // checked again with overlaps and blocksScheduling before use.
        val calendarBlocks = when (
            val result = calendarBlockRepository.observeActiveOverlapping(window).first()
        ) {
            is EntityMappingResult.Failure -> return AppointmentPlannerWindowResult.Failure
            is EntityMappingResult.Success -> result.value
        }
            .filter { calendarBlock -> calendarBlock.blocksScheduling }
            .filter { calendarBlock -> calendarBlock.interval.overlaps(window) }
            .sortedWith(CALENDAR_BLOCK_ORDERING)

        // horizonDays is the requested dayCount, not the extended query range. The extra day only
        // widens which blockers are loaded.
        val days = AvailabilitySearch.days(
            startDate = startDate,
            resolver = context.resolver,
            blockers = SchedulingBlocker.from(appointments, calendarBlocks),
            now = now,
            zoneId = context.zoneId,
            horizonDays = dayCount,
        )
        // A failed client lookup fails the whole window even though days and blockers were already
        // built.
        val clientNames = if (includeClientNames) {
            clientNames(appointments)
                ?: return AppointmentPlannerWindowResult.Failure
        } else {
            emptyMap()
        }
        return AppointmentPlannerWindowResult.Ready(
            AppointmentPlannerWindow(
                days = days,
                appointments = appointments,
                calendarBlocks = calendarBlocks,
                clientNamesById = clientNames,
            ),
        )
    }

    /**
     * Returns null only when the client repository fails. With no appointments it returns an empty
     * map without querying clients. Otherwise it loads every client and keeps those whose id
     * appears among the appointments. An id with no matching client simply gets no entry.
     */
    private suspend fun clientNames(appointments: List<Appointment>): Map<UUID, String>? {
        val clientIds = appointments.mapTo(mutableSetOf()) { appointment -> appointment.clientId }
        if (clientIds.isEmpty()) {
            return emptyMap()
        }
        return when (val result = clientRepository.observeAll().first()) {
            is EntityMappingResult.Failure -> null
            is EntityMappingResult.Success -> result.value
                .filter { client -> client.id in clientIds }
                .associate { client -> client.id to client.name }
        }
    }

    private companion object {
        const val QUERY_TRAILING_DAY_COUNT = 1

        /**
         * Ties on start time fall back to end time and then to the id string. This gives the same
         * order on every load.
         */
        val APPOINTMENT_ORDERING = compareBy<Appointment>(
            { it.startsAt },
            { it.endsAt },
            { it.id.toString() },
        )

        val CALENDAR_BLOCK_ORDERING = compareBy<CalendarBlock>(
            { it.startsAt },
            { it.endsAt },
            { it.id.toString() },
        )
    }
}
