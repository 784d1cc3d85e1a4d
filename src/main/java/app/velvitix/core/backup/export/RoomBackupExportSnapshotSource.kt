/*
 * Reads all backup-export tables from the Room database in one transaction into a
 * BackupExportEntitySnapshot, then maps it to a domain BackupExportSnapshot on the injected
 * dispatcher. read() is the only entry point, and the two phases always run in that order.
 */
package app.velvitix.core.backup.export

import androidx.room.withTransaction
import app.velvitix.core.backup.mapping.BackupExportSnapshot
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.database.dao.BackupExportReadDataSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * readDataSource defaults to the DAO of the same database, so the withTransaction call wraps these
 * reads. The default may refer to database because that parameter is declared earlier.
 */
internal class RoomBackupExportSnapshotSource(
    private val database: VelvitixDatabase,
    private val readDataSource: BackupExportReadDataSource = database.backupExportDao(),
    private val computationDispatcher: CoroutineDispatcher
) : BackupExportSnapshotSource {

    override suspend fun read(): EntityMappingResult<BackupExportSnapshot> {
        /**
         * Исходные entity внутри transaction копируются целиком в отдельный snapshot-контейнер.
         * Это фиксирует консистентный payload экспорта и исключает чтение "частично разных" срезов таблиц.
         */
        val entitySnapshot = database.withTransaction {
            // The fourteen getters run one after another in argument order. If any getter throws,
            // the transaction rolls back and the exception propagates out of read.
            BackupExportEntitySnapshot(
                clients = readDataSource.getClients(),
                appointments = readDataSource.getAppointments(),
                clientPackages = readDataSource.getClientPackages(),
                packageUsages = readDataSource.getPackageUsages(),
                clientLedgerEntries = readDataSource.getClientLedgerEntries(),
                expenses = readDataSource.getExpenses(),
                services = readDataSource.getServices(),
                appointmentServiceLines = readDataSource.getAppointmentServiceLines(),
                calendarBlocks = readDataSource.getCalendarBlocks(),
                workSchedules = readDataSource.getWorkSchedules(),
                workScheduleVersions = readDataSource.getWorkScheduleVersions(),
                workScheduleIntervals = readDataSource.getWorkScheduleIntervals(),
                scheduleDayOverrides = readDataSource.getScheduleDayOverrides(),
                scheduleDayOverrideIntervals = readDataSource.getScheduleDayOverrideIntervals()
            )
        }

        /**
         * Mapping выполняется вне database transaction и на computation dispatcher.
         */
        return withContext(computationDispatcher) {
            // The mapping result is returned as the read result.
            entitySnapshot.toDomainSnapshot()
        }
    }
}
