package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.AppointmentServiceLineDao
import app.velvitix.core.database.dao.PackageUsageDao
import app.velvitix.core.database.dao.ScheduleDayOverrideTransactionDataSource
import app.velvitix.core.database.dao.WorkScheduleIntervalDao
import app.velvitix.core.database.dao.WorkScheduleTransactionDataSource
import app.velvitix.core.database.dao.WorkScheduleVersionTransactionDataSource
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.ScheduleDayOverride
import app.velvitix.core.domain.model.WorkSchedule
import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.core.domain.model.WorkScheduleVersion
import java.util.UUID

// Write scope whose read queries load stored rows and convert them to domain models.
internal class RoomVelvitixWriteScope(
    private val packageUsageDao: PackageUsageDao,
    private val appointmentServiceLineDao: AppointmentServiceLineDao,
    private val workScheduleDao: WorkScheduleTransactionDataSource,
    private val workScheduleVersionDao: WorkScheduleVersionTransactionDataSource,
    private val workScheduleIntervalDao: WorkScheduleIntervalDao,
    private val scheduleDayOverrideDao: ScheduleDayOverrideTransactionDataSource,
) : VelvitixWriteScope, VelvitixSchedulingWriteScope {

    override suspend fun getPackageUsageHistory(packageId: UUID): List<PackageUsage> {
        ensureOpen()
        return mapStoredList(packageUsageDao.getHistoryForPackage(packageId)) { entity ->
            entity.toDomain()
        }
    }

    override suspend fun getAppointmentServiceLines(appointmentId: UUID): List<AppointmentServiceLine> {
        ensureOpen()
        return mapStoredList(appointmentServiceLineDao.getForAppointment(appointmentId)) { entity ->
            entity.toDomain()
        }
    }

    override suspend fun getActiveWorkScheduleCandidates(): List<WorkSchedule> {
        ensureOpen()
        return mapStoredList(workScheduleDao.getActiveCandidates()) { entity ->
            entity.toDomain()
        }
    }

    /**
     * Versions are looked up by work schedule id, so the caller needs a schedule from the
     * candidate list before asking for its versions.
     */
    override suspend fun getActiveWorkScheduleVersions(workScheduleId: UUID): List<WorkScheduleVersion> {
        ensureOpen()
        return mapStoredList(workScheduleVersionDao.getActiveForSchedule(workScheduleId)) { entity ->
            entity.toDomain()
        }
    }

    /**
     * Intervals are keyed by a schedule version id, not by a work schedule id.
     */
    override suspend fun getActiveWorkScheduleIntervals(
        scheduleVersionId: UUID,
    ): List<WorkScheduleInterval> {
        ensureOpen()
        return mapStoredList(
            workScheduleIntervalDao.getActiveForVersion(scheduleVersionId),
        ) { entity ->
            entity.toDomain()
        }
    }

    /**
     * Day overrides are keyed by the work schedule id, not by a version id like intervals, so one
     * schedule id returns its overrides across all versions.
     */
    override suspend fun getActiveScheduleDayOverrides(
        workScheduleId: UUID,
    ): List<ScheduleDayOverride> {
        ensureOpen()
        return mapStoredList(
            scheduleDayOverrideDao.getActiveForSchedule(workScheduleId),
        ) { entity ->
            entity.toDomain()
        }
    }

}
