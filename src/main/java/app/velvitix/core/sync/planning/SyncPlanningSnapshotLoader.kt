/*
 * Builds a sync planning snapshot by reading each entity collection from the read data source,
 * converting every row to its domain model, and passing all fourteen domain lists to
 * SyncWireRecordMapper in one call. Conversion is all-or-nothing: the shared mapDomain helper
 * turns the first mapping failure into SyncPlanningGraphLoadException, so no snapshot is returned
 * when any row fails. The reads run one after another, in the order written.
 */
package app.velvitix.core.sync.planning

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.BackupExportReadDataSource
import app.velvitix.core.sync.mapping.SyncWireRecordMapper

/** Читает полный снимок графа планирования из BackupExportReadDataSource и переводит его в sync wire records. */
object SyncPlanningSnapshotLoader {

    suspend fun loadGraph(readDataSource: BackupExportReadDataSource): SyncPlanningGraphSnapshot {
        // Each collection is fully converted before the next read starts, so a failure here means
        // the later collections are never fetched.
        val clients = readDataSource.getClients().mapDomain { it.toDomain() }
        val services = readDataSource.getServices().mapDomain { it.toDomain() }
        val workSchedules = readDataSource.getWorkSchedules().mapDomain { it.toDomain() }
        val workScheduleVersions = readDataSource.getWorkScheduleVersions().mapDomain { it.toDomain() }
        val workScheduleIntervals = readDataSource.getWorkScheduleIntervals().mapDomain { it.toDomain() }
        val scheduleDayOverrides = readDataSource.getScheduleDayOverrides().mapDomain { it.toDomain() }
        val scheduleDayOverrideIntervals =
            readDataSource.getScheduleDayOverrideIntervals().mapDomain { it.toDomain() }
        val calendarBlocks = readDataSource.getCalendarBlocks().mapDomain { it.toDomain() }
        val clientPackages = readDataSource.getClientPackages().mapDomain { it.toDomain() }
        val appointments = readDataSource.getAppointments().mapDomain { it.toDomain() }
        val appointmentServiceLines =
            readDataSource.getAppointmentServiceLines().mapDomain { it.toDomain() }
        val packageUsages = readDataSource.getPackageUsages().mapDomain { it.toDomain() }
        val clientLedgerEntries = readDataSource.getClientLedgerEntries().mapDomain { it.toDomain() }
        val expenses = readDataSource.getExpenses().mapDomain { it.toDomain() }

        // Every list is passed by name, so reordering the reads above does not change what the
        // mapper receives. The snapshot keeps only the resulting wire records, not the domain
        // lists.
        val wireRecords = SyncWireRecordMapper.toWireRecords(
            clients = clients,
            services = services,
            workSchedules = workSchedules,
            workScheduleVersions = workScheduleVersions,
            workScheduleIntervals = workScheduleIntervals,
            scheduleDayOverrides = scheduleDayOverrides,
            scheduleDayOverrideIntervals = scheduleDayOverrideIntervals,
            calendarBlocks = calendarBlocks,
            clientPackages = clientPackages,
            appointments = appointments,
            appointmentServiceLines = appointmentServiceLines,
            packageUsages = packageUsages,
            clientLedgerEntries = clientLedgerEntries,
            expenses = expenses,
        )
        return SyncPlanningGraphSnapshot(records = wireRecords)
    }

    /**
     * Stops at the first Failure. For entities [a, b, c] where b fails, the exception carries b's
     * error and c is never mapped. Success values keep the input order.
     */
    @Throws(SyncPlanningGraphLoadException::class)
    private inline fun <Entity, Domain> List<Entity>.mapDomain(mapper: (Entity) -> EntityMappingResult<Domain>): List<Domain> =
        map { entity ->
            when (val result = mapper(entity)) {
                is EntityMappingResult.Success -> result.value
                is EntityMappingResult.Failure -> throw SyncPlanningGraphLoadException(result.error)
            }
        }
}
