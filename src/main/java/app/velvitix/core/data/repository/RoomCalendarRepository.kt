/*
 * Builds a live calendar snapshot for one month window from a Room database and republishes it
 * whenever any of its source tables change. observe turns table invalidations into fresh reads,
 * and each read runs inside one transaction so all queries see the same database state.
 * readSnapshot resolves the schedule's time zone first, because the scheduling and block query
 * ranges depend on it. It then loads appointments, open candidates and blocks, and finally the
 * clients, package usages and packages those appointments refer to. Any mapping failure or invalid
 * window ends the read early and is emitted as the snapshot result.
 */
package app.velvitix.core.data.repository

import androidx.room.withTransaction

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.database.dao.CalendarBlockDao
import app.velvitix.core.database.dao.ClientDao
import app.velvitix.core.database.dao.ClientPackageDao
import app.velvitix.core.database.dao.PackageUsageDao
import app.velvitix.core.database.dao.WorkScheduleDao
import app.velvitix.core.database.entity.AppointmentEntity
import app.velvitix.core.database.entity.CalendarBlockEntity
import app.velvitix.core.database.entity.ClientEntity
import app.velvitix.core.database.entity.ClientPackageEntity
import app.velvitix.core.database.entity.PackageUsageEntity
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.scheduling.AppointmentSeriesTailMember
import app.velvitix.core.domain.time.InstantInterval

import java.time.ZoneId

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapLatest

/**
 * Every DAO here must belong to the same database, since withTransaction on that database is what
 * keeps their reads consistent with one another.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class RoomCalendarRepository(
    private val database: VelvitixDatabase,
    private val appointmentDao: AppointmentDao,
    private val clientDao: ClientDao,
    private val clientPackageDao: ClientPackageDao,
    private val packageUsageDao: PackageUsageDao,
    private val calendarBlockDao: CalendarBlockDao,
    private val workScheduleDao: WorkScheduleDao,
) : CalendarRepository {
    /**
     * A change to any listed table triggers a full re-read, and emitInitialState makes the first
     * read happen without waiting for a change. mapLatest cancels a read still in progress when a
     * newer invalidation arrives. distinctUntilChanged drops a result equal to the one just
     * emitted, so unrelated writes to these tables do not push duplicate snapshots downstream.
     */
    override fun observe(
        window: CalendarMonthWindow,
    ): Flow<EntityMappingResult<CalendarRepositorySnapshot>> =
        database.invalidationTracker
            .createFlow(
                APPOINTMENTS_TABLE,
                CLIENTS_TABLE,
                CLIENT_PACKAGES_TABLE,
                PACKAGE_USAGES_TABLE,
                CALENDAR_BLOCKS_TABLE,
                WORK_SCHEDULES_TABLE,
                WORK_SCHEDULE_VERSIONS_TABLE,
                WORK_SCHEDULE_INTERVALS_TABLE,
                SCHEDULE_DAY_OVERRIDES_TABLE,
                SCHEDULE_DAY_OVERRIDE_INTERVALS_TABLE,
                emitInitialState = true,
            )
            .mapLatest {
                database.withTransaction {
                    readSnapshot(window)
                }
            }
            .distinctUntilChanged()

    private suspend fun readSnapshot(
        window: CalendarMonthWindow,
    ): EntityMappingResult<CalendarRepositorySnapshot> {
        // The context's ensureActive is passed into every mapping step, so a read cancelled by
        // mapLatest can stop partway through instead of mapping every row.
        val coroutineContext = currentCoroutineContext()
        val visibleUtcInterval = window.intervalOrNull()
            ?: return invalidCalendarWindow()
        // The schedule is resolved before any other query because its time zone decides the
        // scheduling and block ranges below.
        val activeSchedule = mapActiveGraphCandidates(workScheduleDao.getActiveGraphCandidates(), coroutineContext::ensureActive)
            .let { mappingResult ->
                when (mappingResult) {
                    is EntityMappingResult.Failure -> return mappingResult
                    is EntityMappingResult.Success -> mappingResult.value
                }
            }
        // Falls back to the display zone when there is no active schedule, no zone identifier, or
        // zoneIdOrNull gives null. In that case the schedule month and display month cover the
        // same instants.
        val scheduleTimeZoneId = activeSchedule
            ?.schedule
            ?.timeZoneIdentifier
            ?.let(::zoneIdOrNull)
            ?: window.displayZoneId
        val scheduleMonthInterval = window.intervalOrNull(zoneId = scheduleTimeZoneId)
            ?: return invalidCalendarWindow()
        // Open candidates are read from one week before the schedule month starts.
        val paddedSchedulingStart = scheduleMonthInterval.start
            .minusSecondsOrNull(WEEK_IN_SECONDS)
            ?: return invalidCalendarWindow()

        // Visible appointments use the display-zone interval. Open candidates use the
        // schedule-zone interval, so the two lists can differ near month edges.
        val appointmentRows = appointmentDao.getVisibleInWindow(
            startInclusive = visibleUtcInterval.start,
            endExclusive = visibleUtcInterval.endExclusive,
        )
        val appointments = appointmentRows
            .mapAllEntities(coroutineContext::ensureActive, AppointmentEntity::toDomain)
            .let { mappingResult ->
                when (mappingResult) {
                    is EntityMappingResult.Failure -> return mappingResult
                    is EntityMappingResult.Success -> mappingResult.value
                }
            }
        // This query has only a lower bound, so series tails are collected from the visible start
        // onward with no end limit.
        val openSeriesTailRows = appointmentDao.getOpenSeriesTailRows(
            startInclusive = visibleUtcInterval.start,
        )

        val openCandidateRows = appointmentDao.getOpenCandidatesStartingInWindow(
            startInclusive = paddedSchedulingStart,
            endExclusive = scheduleMonthInterval.endExclusive,
        )
        val openCandidates = openCandidateRows
            .mapAllEntities(coroutineContext::ensureActive, AppointmentEntity::toDomain)
            .let { mappingResult ->
                when (mappingResult) {
                    is EntityMappingResult.Failure -> return mappingResult
                    is EntityMappingResult.Success -> mappingResult.value
                }
                .filter { appointment ->
                    appointment.endsAt.isAfter(scheduleMonthInterval.start)
                }
            }
        // The block range must cover both zones' padded months, because blocks serve both the
        // visible calendar and scheduling.
        val blockReaderWindow = window.mergedBlockWindow(scheduleZoneId = scheduleTimeZoneId)
            ?: return invalidCalendarWindow()
        val blockRows = calendarBlockDao.getActiveOverlapping(
            startInclusive = blockReaderWindow.start,
            endExclusive = blockReaderWindow.endExclusive,
        )
        val blocks = blockRows
            .mapAllEntities(
                coroutineContext::ensureActive,
                CalendarBlockEntity::toDomain,
            )
            .let { mappingResult ->
                when (mappingResult) {
                    is EntityMappingResult.Failure -> return mappingResult
                    is EntityMappingResult.Success -> mappingResult.value
                }
            }

        // These lists have one entry per visible appointment, so they can hold duplicates. Open
        // candidates are not included, so their clients and usages are not loaded.
        val appointmentIds = appointments.map(Appointment::id)
        val clientIds = appointments.map(Appointment::clientId)
        val clients = readByUuidChunks(clientIds, clientDao::getByIds)
            .mapAllEntities(coroutineContext::ensureActive, ClientEntity::toDomain)
            .let { mappingResult ->
                when (mappingResult) {
                    is EntityMappingResult.Failure -> return mappingResult
                    is EntityMappingResult.Success -> mappingResult.value
                }
            }
        // Usages must be read before packageIds is built, because their package ids feed the
        // package query.
        val usages = readByUuidChunks(appointmentIds, packageUsageDao::getActiveByAppointmentIds)
            .mapAllEntities(coroutineContext::ensureActive, PackageUsageEntity::toDomain)
            .let { mappingResult ->
                when (mappingResult) {
                    is EntityMappingResult.Failure -> return mappingResult
                    is EntityMappingResult.Success -> mappingResult.value
                }
            }
        // Planned package ids come first, followed by the package ids of the active usages. An id
        // can appear more than once when an appointment plans a package that also has a usage.
        val packageIds = buildList {
            appointments.forEach { appointment -> appointment.plannedPackageId?.let(::add) }
            usages.forEach { usage -> add(usage.packageId) }
        }
        val clientPackages = readByUuidChunks(packageIds, clientPackageDao::getByIds)
            .mapAllEntities(coroutineContext::ensureActive, ClientPackageEntity::toDomain)
            .let { mappingResult ->
                when (mappingResult) {
                    is EntityMappingResult.Failure -> return mappingResult
                    is EntityMappingResult.Success -> mappingResult.value
                }
            }
        return EntityMappingResult.Success(
            CalendarRepositorySnapshot(
                appointments = appointments,
                seriesTailMembers = openSeriesTailRows.map { row ->
                    AppointmentSeriesTailMember(seriesId = row.seriesId, startsAt = row.startsAt)
                },
                schedulingAppointments = openCandidates,
                clients = clients,
                clientPackages = clientPackages,
                packageUsages = usages,
                calendarBlocks = blocks,
                workScheduleSnapshot = activeSchedule,
            ),
        )
    }

    /**
     * Takes the earliest start and latest end of the two padded intervals. For example, with a
     * display zone at UTC+2 and a schedule zone at UTC-5, the schedule month's boundaries fall 7
     * hours later as instants. The merged window then starts with the display interval and ends
     * with the schedule interval. If either interval is null, the result is null, and readSnapshot
     * reports an invalid window.
     */
    private fun CalendarMonthWindow.mergedBlockWindow(
        scheduleZoneId: ZoneId,
    ): InstantInterval? {
        val displayInterval = paddedIntervalOrNull(zoneId = displayZoneId) ?: return null
        val scheduleInterval = paddedIntervalOrNull(zoneId = scheduleZoneId) ?: return null
        return InstantInterval(
            start = minOf(displayInterval.start, scheduleInterval.start),
            endExclusive = maxOf(displayInterval.endExclusive, scheduleInterval.endExclusive),
        )
    }

    private companion object {
        /**
         * These names are what the invalidation tracker watches, so each must match a Room table
         * name exactly. A table missing from observe's list would change without triggering a new
         * snapshot.
         */
        private const val APPOINTMENTS_TABLE: String = "appointments"
        private const val CLIENTS_TABLE: String = "clients"
        private const val CLIENT_PACKAGES_TABLE: String = "client_packages"
        private const val PACKAGE_USAGES_TABLE: String = "package_usages"
        private const val CALENDAR_BLOCKS_TABLE: String = "calendar_blocks"
        private const val WORK_SCHEDULES_TABLE: String = "work_schedules"
        private const val WORK_SCHEDULE_VERSIONS_TABLE: String = "work_schedule_versions"
        private const val WORK_SCHEDULE_INTERVALS_TABLE: String = "work_schedule_intervals"
        private const val SCHEDULE_DAY_OVERRIDES_TABLE: String = "schedule_day_overrides"
        private const val SCHEDULE_DAY_OVERRIDE_INTERVALS_TABLE: String =
            "schedule_day_override_intervals"
        /**
         * The value is 7 × 24 × 60 × 60 = 604800. It is a fixed count of seconds, so the padding
         * ignores any daylight-saving shift in that week.
         */
        private const val WEEK_IN_SECONDS: Long = 7L * 24L * 60L * 60L
    }
}
