package app.velvitix.core.backup.mapping

import app.velvitix.core.backup.dto.BackupEnvelope
import app.velvitix.core.backup.dto.BackupMetadata
import java.time.Instant

/**
 * Turns a snapshot into a format-3 envelope, or a Failure when a timestamp cannot be encoded.
 */
public object BackupExportMapper {
    /**
     * Only BackupExportAbort is caught; anything else, including what the checkpoint throws,
     * reaches the caller.
     */
    public fun map(
        snapshot: BackupExportSnapshot,
        exportedAt: Instant,
        metadata: BackupMetadata? = null,
        cancellationCheckpoint: () -> Unit = {},
    ): BackupExportMappingResult<BackupEnvelope> =
        try {
            // Runs before any encoding so a cancelled export does no work.
            cancellationCheckpoint()
            // One encoder serves every collection and also gets the checkpoint.
            val encoder = TimestampEncoder(cancellationCheckpoint)
            // Named arguments are evaluated in written order, so the first encoding error stops
            // the collections after it.
            val envelope = BackupEnvelope(
                formatVersion = 3,
                exportedAt = encoder.required(
                    instant = exportedAt,
                    collection = BackupExportCollection.ENVELOPE,
                    field = BackupExportTimestampField.EXPORTED_AT,
                ),
                metadata = metadata,
                clients = snapshot.clients.toClientBackupDtos(encoder),
                appointments = snapshot.appointments.toAppointmentBackupDtos(encoder),
                clientPackages = snapshot.clientPackages.toClientPackageBackupDtos(encoder),
                packageUsages = snapshot.packageUsages.toPackageUsageBackupDtos(encoder),
                clientLedgerEntries = snapshot.clientLedgerEntries.toClientLedgerEntryBackupDtos(encoder),
                expenses = snapshot.expenses.toExpenseBackupDtos(encoder),
                services = snapshot.services.toServiceBackupDtos(encoder),
                appointmentServiceLines = snapshot.appointmentServiceLines.toAppointmentServiceLineBackupDtos(encoder),
                calendarBlocks = snapshot.calendarBlocks.toCalendarBlockBackupDtos(encoder),
                workSchedules = snapshot.workSchedules.toWorkScheduleBackupDtos(encoder),
                workScheduleVersions = snapshot.workScheduleVersions.toWorkScheduleVersionBackupDtos(encoder),
                workScheduleIntervals = snapshot.workScheduleIntervals.toWorkScheduleIntervalBackupDtos(encoder),
                scheduleDayOverrides = snapshot.scheduleDayOverrides.toScheduleDayOverrideBackupDtos(encoder),
                scheduleDayOverrideIntervals = snapshot.scheduleDayOverrideIntervals
                    .toScheduleDayOverrideIntervalBackupDtos(encoder),
            )
            // Checked again after mapping so a cancellation during the last collection is not
            // returned as success.
            cancellationCheckpoint()
            BackupExportMappingResult.Success(envelope)
        } catch (abort: BackupExportAbort) {
            // Encoding errors abort the whole export and are reported as a failure result.
            BackupExportMappingResult.Failure(abort.error)
        }
}
