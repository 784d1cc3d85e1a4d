package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.database.dao.ClientLedgerEntryDao
import app.velvitix.core.database.dao.PackageUsageDao
import app.velvitix.core.database.dao.ScheduleDayOverrideIntervalDao
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval
import app.velvitix.core.domain.time.InstantInterval
import java.util.UUID

/**
 * Serves both the general and scheduling write scopes from the same DAOs. Every read calls
 * ensureOpen before it touches a DAO.
 */
internal class RoomVelvitixWriteScope(
    private val appointmentDao: AppointmentDao,
    private val clientLedgerEntryDao: ClientLedgerEntryDao,
    private val packageUsageDao: PackageUsageDao,
    private val scheduleDayOverrideIntervalDao: ScheduleDayOverrideIntervalDao,
) : VelvitixWriteScope, VelvitixSchedulingWriteScope {

    override suspend fun findScheduleDayOverrideInterval(id: UUID): ScheduleDayOverrideInterval? {
        ensureOpen()
        val entity = scheduleDayOverrideIntervalDao.getById(id) ?: return null
        // A missing row and a row whose mapping yields null both return null, so callers cannot
        // tell the two apart.
        return entity.toDomain()?.storedValue()
    }

    override suspend fun getOpenAppointmentCandidates(window: InstantInterval): List<Appointment> {
        ensureOpen()
        // The window's bounds are passed unchanged, with the end given as endExclusive.
        val entities = appointmentDao.getOpenCandidatesStartingInWindow(
            window.start,
            window.endExclusive,
        )
        return mapStoredList(entities) { entity -> entity.toDomain() }
    }

    override suspend fun getLedgerEntriesForAppointment(appointmentId: UUID): List<ClientLedgerEntry> {
        ensureOpen()
        return mapStoredList(clientLedgerEntryDao.getForAppointment(appointmentId)) { entity -> entity.toDomain() }
    }

    override suspend fun getLedgerEntriesForClient(clientId: UUID): List<ClientLedgerEntry> {
        ensureOpen()
        return mapStoredList(clientLedgerEntryDao.getForClient(clientId)) { entity -> entity.toDomain() }
    }

    override suspend fun getLedgerCorrectionsForEntry(reversedEntryId: UUID): List<ClientLedgerEntry> {
        ensureOpen()
        return mapStoredList(clientLedgerEntryDao.getCorrectionsForEntry(reversedEntryId)) { entity -> entity.toDomain() }
    }

    override suspend fun getLedgerEntriesForPackage(packageId: UUID): List<ClientLedgerEntry> {
        ensureOpen()
        return mapStoredList(clientLedgerEntryDao.getForPackage(packageId)) { entity -> entity.toDomain() }
    }

    override suspend fun getActivePackageUsages(packageId: UUID): List<PackageUsage> {
        ensureOpen()
        // Active usages come back as a DTO rather than an entity, but go through the same
        // mapStoredList step.
        return mapStoredList(packageUsageDao.getActiveForPackage(packageId)) { dto -> dto.toDomain() }
    }

}
