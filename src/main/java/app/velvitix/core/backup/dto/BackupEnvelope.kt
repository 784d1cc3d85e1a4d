/*
 * Models the serializable root of a backup export: one object holding a schema version, an export
 * timestamp string, optional metadata and one list per record kind. Companion helpers tell readers
 * which versions are accepted and which use canonical package days.
 */
package app.velvitix.core.backup.dto

import kotlinx.serialization.Serializable

@Serializable
data class BackupEnvelope(
    val schemaVersion: Int,
    val exportedAt: String,
    val metadata: BackupMetadata? = null,
    val clients: List<ClientBackupDto>,
    val appointments: List<AppointmentBackupDto>,
    val clientPackages: List<ClientPackageBackupDto>,
    val packageUsages: List<PackageUsageBackupDto>,
    val clientLedgerEntries: List<ClientLedgerEntryBackupDto>,
    val expenses: List<ExpenseBackupDto>,
    val services: List<ServiceBackupDto>,
    val appointmentServiceLines: List<AppointmentServiceLineBackupDto>,
    val calendarBlocks: List<CalendarBlockBackupDto>,
    val workSchedules: List<WorkScheduleBackupDto>,
    val workScheduleVersions: List<WorkScheduleVersionBackupDto>,
    val workScheduleIntervals: List<WorkScheduleIntervalBackupDto>,
    val scheduleDayOverrides: List<ScheduleDayOverrideBackupDto>,
    val scheduleDayOverrideIntervals: List<ScheduleDayOverrideIntervalBackupDto>
) {
    companion object {
        const val SCHEMA_VERSION_V1 = 1
        const val SCHEMA_VERSION_V2 = 2
        const val SCHEMA_VERSION_V3 = 3

        const val CURRENT_SCHEMA_VERSION = SCHEMA_VERSION_V3

        /**
         * Accepts exactly 1, 2 and 3; for example, 0 or 4 returns false.
         */
        fun isAcceptedSchemaVersion(value: Int): Boolean =
            value == SCHEMA_VERSION_V1 || value == SCHEMA_VERSION_V2 || value == SCHEMA_VERSION_V3

        /**
         * True only for version 3, so backups with versions 1 and 2 return false here.
         */
        fun usesCanonicalPackageDays(value: Int): Boolean = value == SCHEMA_VERSION_V3
    }
}
