/*
 * Turns every store table into one backup snapshot, maps it to a backup envelope and runs the
 * backup validator over it, so that a sync step can reject a store graph that a backup export
 * would not accept. Data flows one way: DAO rows become domain records through mapDomain, the
 * snapshot goes to BackupExportMapper, and the envelope goes to BackupValidator with the
 * companion's limits. No state is kept between calls, and each validate call reads the database
 * afresh.
 */
package app.velvitix.core.sync

import app.velvitix.core.backup.mapping.BackupExportMapper
import app.velvitix.core.backup.mapping.BackupExportMappingResult
import app.velvitix.core.backup.mapping.BackupExportSnapshot
import app.velvitix.core.backup.validation.BackupImportLimits
import app.velvitix.core.backup.validation.BackupValidator
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.database.entity.AppointmentEntity
import app.velvitix.core.database.entity.AppointmentServiceLineEntity
import app.velvitix.core.database.entity.CalendarBlockEntity
import app.velvitix.core.database.entity.ClientEntity
import app.velvitix.core.database.entity.ClientLedgerEntryEntity
import app.velvitix.core.database.entity.ClientPackageEntity
import app.velvitix.core.database.entity.ExpenseEntity
import app.velvitix.core.database.entity.PackageUsageEntity
import app.velvitix.core.database.entity.ScheduleDayOverrideEntity
import app.velvitix.core.database.entity.ScheduleDayOverrideIntervalEntity
import app.velvitix.core.database.entity.ServiceEntity
import app.velvitix.core.database.entity.WorkScheduleEntity
import app.velvitix.core.database.entity.WorkScheduleIntervalEntity
import app.velvitix.core.database.entity.WorkScheduleVersionEntity
import app.velvitix.core.domain.time.DomainTime
import java.time.Instant

/**
 * Checks the complete Store graph. It loads every Room store through the backup export DAO,
 * reuses the backup export mapper and the canonical backup validator, and throws
 * [SyncStoreGraphValidationException] unless the graph maps and validates without issues.
 */
class SyncStoreGraphValidator(
    private val database: VelvitixDatabase,
) {

    /**
     * exportedAt is passed only to BackupExportMapper.map, and the method returns Unit, so a
     * caller learns of success only because no exception is thrown.
     */
    @Suppress("LongMethod")
    suspend fun validate(exportedAt: Instant) {
        val dao = database.backupExportDao()
        // Each table's rows are converted as soon as they are read, so the first row that fails to
        // map ends the call before any later table is read.
        val snapshot = BackupExportSnapshot(
            clients = dao.getClients().mapDomain(ClientEntity::toDomain),
            appointments = dao.getAppointments().mapDomain(AppointmentEntity::toDomain),
            clientPackages = dao.getClientPackages().mapDomain(ClientPackageEntity::toDomain),
            packageUsages = dao.getPackageUsages().mapDomain(PackageUsageEntity::toDomain),
            clientLedgerEntries = dao.getClientLedgerEntries()
                .mapDomain(ClientLedgerEntryEntity::toDomain),
            expenses = dao.getExpenses().mapDomain(ExpenseEntity::toDomain),
            services = dao.getServices().mapDomain(ServiceEntity::toDomain),
            appointmentServiceLines = dao.getAppointmentServiceLines()
                .mapDomain(AppointmentServiceLineEntity::toDomain),
            calendarBlocks = dao.getCalendarBlocks().mapDomain(CalendarBlockEntity::toDomain),
            workSchedules = dao.getWorkSchedules().mapDomain(WorkScheduleEntity::toDomain),
            workScheduleVersions = dao.getWorkScheduleVersions()
                .mapDomain(WorkScheduleVersionEntity::toDomain),
            workScheduleIntervals = dao.getWorkScheduleIntervals()
                .mapDomain(WorkScheduleIntervalEntity::toDomain),
            scheduleDayOverrides = dao.getScheduleDayOverrides().mapDomain(ScheduleDayOverrideEntity::toDomain),
            scheduleDayOverrideIntervals = dao.getScheduleDayOverrideIntervals()
                .mapDomain(ScheduleDayOverrideIntervalEntity::toDomain),
        )
        // A Failure drops its details and throws with an empty issue list, which is the same
        // outcome as a row mapping failure, so a caller cannot tell these two causes apart from
        // the exception alone.
        val envelope = when (val mapped = BackupExportMapper.map(snapshot, exportedAt)) {
            is BackupExportMappingResult.Success -> mapped.value
            is BackupExportMappingResult.Failure -> throw SyncStoreGraphValidationException(emptyList())
        }
        val validation = BackupValidator(UNBOUNDED_LIMITS)
            .validate(envelope, DomainTime.PACKAGE_DAY_ZONE, 0L)
        // Both conditions are checked because a result can hold no issues and still have no plan;
        // zero issues with a null plan throws SyncStoreGraphValidationException(emptyList()).
        if (validation.issues.isNotEmpty() || validation.plan == null) {
            throw SyncStoreGraphValidationException(validation.issues)
        }
    }

    /**
     * Converts rows in list order with the given mapper; an empty list gives an empty list, and
     * the first Failure throws at once, discarding the rows already converted.
     */
    private fun <Entity : Any, Domain : Any> List<Entity>.mapDomain(
        transform: Entity.() -> EntityMappingResult<Domain>,
    ): List<Domain> = map { entity ->
        when (val result = entity.transform()) {
            is EntityMappingResult.Success -> result.value
            is EntityMappingResult.Failure -> throw SyncStoreGraphValidationException(emptyList())
        }
    }

    private companion object {
        // Effectively unbounded limits: only canonical record and relationship validation
        // is reused here.
        val UNBOUNDED_LIMITS = BackupImportLimits(
            Long.MAX_VALUE,
            Int.MAX_VALUE,
            100,
        )
    }
}
