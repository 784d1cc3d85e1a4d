/*
 * Turns a staged full sync graph into an encoded backup envelope by replaying it through a
 * throwaway database. Records are first written and validated inside one transaction. Every
 * exported table is then read back in a second transaction into a snapshot of domain objects. The
 * snapshot is mapped to an envelope and encoded to JSON, and any entity mapping, envelope mapping
 * or encoding failure becomes SyncServerGraphBackupException. All the work runs on the injected
 * dispatcher, and the scratch database is closed on every exit path.
 */
package app.velvitix.core.sync.binding

import androidx.room.withTransaction
import app.velvitix.core.backup.codec.BackupCodecResult
import app.velvitix.core.backup.codec.BackupJsonCodec
import app.velvitix.core.backup.dto.BackupMetadata
import app.velvitix.core.backup.mapping.BackupExportMapper
import app.velvitix.core.backup.mapping.BackupExportMappingResult
import app.velvitix.core.backup.mapping.BackupExportSnapshot
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.sync.SyncStoreGraphValidator
import app.velvitix.core.sync.execution.SyncStagedFullGraph
import app.velvitix.core.sync.mapping.SyncWireRecordPersistenceApplier
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant

/**
 * The factory must hand out a new database on each call, since prepare closes whatever it
 * receives.
 */
class SyncServerGraphBackupPreparer(
    private val scratchDatabaseFactory: () -> VelvitixDatabase,
    private val computationDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    class PreparedBackup(val envelopeJson: String, val recordCount: Int)

    suspend fun prepare(
        staged: SyncStagedFullGraph,
        exportedAt: Instant,
        metadata: BackupMetadata?,
    ): PreparedBackup = withContext(computationDispatcher) {
        // A fresh scratch database per call, closed in finally.
        val db = scratchDatabaseFactory()
        try {
            // Applying and validating in one transaction means an exception from either rolls the
            // scratch writes back before export starts.
            db.withTransaction {
                SyncWireRecordPersistenceApplier(db).apply(staged.records)
                SyncStoreGraphValidator(db).validate(exportedAt)
            }
            val dao = db.backupExportDao()
            // Reading all fourteen tables in one transaction gives the snapshot a single
            // consistent view of the replayed graph.
            val snapshot = db.withTransaction {
                BackupExportSnapshot(
                    clients = dao.getClients().mapDomain { it.toDomain() },
                    appointments = dao.getAppointments().mapDomain { it.toDomain() },
                    clientPackages = dao.getClientPackages().mapDomain { it.toDomain() },
                    packageUsages = dao.getPackageUsages().mapDomain { it.toDomain() },
                    clientLedgerEntries = dao.getClientLedgerEntries().mapDomain { it.toDomain() },
                    expenses = dao.getExpenses().mapDomain { it.toDomain() },
                    services = dao.getServices().mapDomain { it.toDomain() },
                    appointmentServiceLines = dao.getAppointmentServiceLines().mapDomain { it.toDomain() },
                    calendarBlocks = dao.getCalendarBlocks().mapDomain { it.toDomain() },
                    workSchedules = dao.getWorkSchedules().mapDomain { it.toDomain() },
                    workScheduleVersions = dao.getWorkScheduleVersions().mapDomain { it.toDomain() },
                    workScheduleIntervals = dao.getWorkScheduleIntervals().mapDomain { it.toDomain() },
                    scheduleDayOverrides = dao.getScheduleDayOverrides().mapDomain { it.toDomain() },
                    scheduleDayOverrideIntervals = dao.getScheduleDayOverrideIntervals().mapDomain { it.toDomain() },
                )
            }
            // Failure details from the mapper are dropped, so callers only see the exception type.
            val envelope = when (val mappingResult = BackupExportMapper.map(snapshot, exportedAt, metadata)) {
                is BackupExportMappingResult.Success -> mappingResult.value
                is BackupExportMappingResult.Failure -> throw SyncServerGraphBackupException()
            }
            // Any codec result other than Success aborts the backup, not only a specific failure
            // subtype.
            val json = when (val encodingResult = BackupJsonCodec.encode(envelope)) {
                is BackupCodecResult.Success -> encodingResult.value
                else -> throw SyncServerGraphBackupException()
            }
            // recordCount counts staged wire records, not exported rows: a graph staged with 3
            // records yields 3 regardless of how many rows the snapshot holds.
            PreparedBackup(envelopeJson = json, recordCount = staged.records.size)
        } finally {
            db.close()
        }
    }

    /**
     * Maps every entity eagerly and fails the whole backup on the first entity that does not
     * convert; an empty list yields an empty list.
     */
    private fun <E, D> List<E>.mapDomain(mapper: (E) -> EntityMappingResult<D>): List<D> = map { entity ->
        when (val result = mapper(entity)) {
            is EntityMappingResult.Success -> result.value
            is EntityMappingResult.Failure -> throw SyncServerGraphBackupException()
        }
    }
}
