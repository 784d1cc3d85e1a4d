/*
 * Builds a live view of today's and tomorrow's appointments from the Room tables. observe watches
 * four tables, rereads everything in one transaction through readSnapshot on each change, and maps
 * the entity snapshot to a domain result. readSnapshot loads the timeline first, then derives
 * which usages and packages to load from the appointments that start before today ends.
 */
package app.velvitix.core.data.repository

import androidx.room.withTransaction

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.database.dao.ClientDao
import app.velvitix.core.database.dao.ClientPackageDao
import app.velvitix.core.database.dao.PackageUsageDao
import app.velvitix.core.database.entity.AppointmentEntity
import app.velvitix.core.database.entity.PackageUsageEntity
import app.velvitix.core.domain.time.InstantInterval

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapLatest

class RoomTodayRepository(
    private val database: VelvitixDatabase,
    private val appointmentDao: AppointmentDao,
    private val clientDao: ClientDao,
    private val clientPackageDao: ClientPackageDao,
    private val packageUsageDao: PackageUsageDao,
) : TodayRepository {
    override fun observe(today: InstantInterval, tomorrow: InstantInterval): Flow<EntityMappingResult<TodayRepositorySnapshot>> {
        // The timeline query receives only today's start, today's end and tomorrow's end, so the
        // intervals must meet exactly; today [0h, 24h) with tomorrow [24h, 48h) passes.
        require(today.endExclusive == tomorrow.start) { "Today and tomorrow intervals must be contiguous" }
        // emitInitialState makes the first snapshot load at once instead of waiting for a table
        // change, and distinctUntilChanged drops results equal to the previous one.
        return database
            .invalidationTracker
            .createFlow(
                "appointments",
                "clients",
                "package_usages",
                "client_packages",
                emitInitialState = true,
            )
            .mapLatest {
                // The transaction keeps the separate DAO reads consistent with each other;
                // mapLatest cancels a read still running when a newer invalidation arrives.
                database.withTransaction {
                    readSnapshot(today, tomorrow)
                }.toDomain()
            }
            .distinctUntilChanged()
    }

    suspend fun readSnapshot(
        today: InstantInterval,
        tomorrow: InstantInterval,
    ): TodayEntitySnapshot {
        val timeline = appointmentDao.getTodayTimeline(
            todayStartInclusive = today.start,
            todayEndExclusive = today.endExclusive,
            tomorrowEndExclusive = tomorrow.endExclusive,
        )
        // Only appointments starting before the end of today count for package usages and planned packages.
        val todaysAppointments = timeline.filter { it.startsAt < today.endExclusive }
        // Usages are fetched only for today's appointments, and their package ids feed the package
        // query below.
        val activeUsages = readByUuidChunks(
            ids = todaysAppointments.map(AppointmentEntity::id),
            query = packageUsageDao::getActiveByAppointmentIds,
        )

        return TodayEntitySnapshot(
            appointments = timeline,
            hasLaterOpen = appointmentDao.hasOpenStartingAtOrAfter(tomorrow.endExclusive),
            seriesTailRows = appointmentDao.getOpenSeriesTailRows(today.start),
            clients = readByUuidChunks(timeline.map(AppointmentEntity::clientId), clientDao::getByIds),
            packages = readByUuidChunks(
                ids = buildList {
                    // Ids from planned packages and active usages are combined without removing
                    // duplicates.
                    addAll(todaysAppointments.mapNotNull(AppointmentEntity::plannedPackageId))
                    addAll(activeUsages.map(PackageUsageEntity::packageId))
                },
                query = clientPackageDao::getByIds,
            ),
            usages = activeUsages,
        )
    }
}
