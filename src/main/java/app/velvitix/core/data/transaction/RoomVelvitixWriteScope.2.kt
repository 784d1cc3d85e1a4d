package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.AppointmentServiceLineDao
import app.velvitix.core.database.dao.CalendarBlockDao
import app.velvitix.core.database.dao.PackageUsageDao
import app.velvitix.core.database.dao.ScheduleDayOverrideTransactionDataSource
import app.velvitix.core.database.dao.ServiceDao
import app.velvitix.core.database.dao.WorkScheduleIntervalDao
import app.velvitix.core.database.dao.WorkScheduleTransactionDataSource
import app.velvitix.core.database.dao.WorkScheduleVersionTransactionDataSource
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.ScheduleDayOverride
import app.velvitix.core.domain.model.Service
import app.velvitix.core.domain.model.WorkSchedule
import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.core.domain.model.WorkScheduleVersion
import java.util.UUID

// Lookup functions read one stored record by id, check that the scope is still
// open, and map the record to its domain model.
class RoomVelvitixWriteScope(
    private val appointmentServiceLineDao: AppointmentServiceLineDao,
    private val packageUsageDao: PackageUsageDao,
    private val serviceDao: ServiceDao,
    private val calendarBlockDao: CalendarBlockDao,
    private val workScheduleDao: WorkScheduleTransactionDataSource,
    private val workScheduleVersionDao: WorkScheduleVersionTransactionDataSource,
    private val workScheduleIntervalDao: WorkScheduleIntervalDao,
    private val scheduleDayOverrideDao: ScheduleDayOverrideTransactionDataSource,
) : VelvitixWriteScope, VelvitixSchedulingWriteScope {
    override suspend fun findPackageUsage(id: UUID): PackageUsage? {
        // The open check comes before the query, so the scope's state is checked even when the
        // record is missing and null is returned.
        ensureOpen()
        return packageUsageDao.getById(id)
            ?.toDomain()
            ?.storedValue()
    }
    /**
     * Unlike the other lookups, this one is keyed by appointment id rather than by the usage's own
     * id. Which usage counts as active is decided by the DAO query, and null means none matched.
     */
    override suspend fun findActivePackageUsageForAppointment(appointmentId: UUID): PackageUsage? {
        ensureOpen()
        return packageUsageDao.getActiveByAppointmentId(appointmentId)
            ?.toDomain()
            ?.storedValue()
    }
    override suspend fun findService(id: UUID): Service? {
        ensureOpen()
        return serviceDao.getById(id)
            ?.toDomain()
            ?.storedValue()
    }
    override suspend fun findAppointmentServiceLine(id: UUID): AppointmentServiceLine? {
        ensureOpen()
        return appointmentServiceLineDao.getById(id)
            ?.toDomain()
            ?.storedValue()
    }
    override suspend fun findCalendarBlock(id: UUID): CalendarBlock? {
        ensureOpen()
        return calendarBlockDao.getById(id)
            ?.toDomain()
            ?.storedValue()
    }
    override suspend fun findWorkSchedule(id: UUID): WorkSchedule? {
        ensureOpen()
        return workScheduleDao.getById(id)
            ?.toDomain()
            ?.storedValue()
    }
    override suspend fun findWorkScheduleVersion(id: UUID): WorkScheduleVersion? {
        ensureOpen()
        return workScheduleVersionDao.getById(id)
            ?.toDomain()
            ?.storedValue()
    }
    override suspend fun findWorkScheduleInterval(id: UUID): WorkScheduleInterval? {
        ensureOpen()
        return workScheduleIntervalDao.getById(id)
            ?.toDomain()
            ?.storedValue()
    }
    override suspend fun findScheduleDayOverride(id: UUID): ScheduleDayOverride? {
        ensureOpen()
        return scheduleDayOverrideDao.getById(id)
            ?.toDomain()
            ?.storedValue()
    }
}
