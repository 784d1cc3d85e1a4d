package app.velvitix.core.backup.validation

import java.time.Instant

/**
 * Verified aggregate counts and metadata for a fully validated backup.
 *
 * Entity identifiers, names, notes, comments, calendar text, and other
 * field contents are not included; only counts and the export time are kept.
 */
data class BackupRestoreSummary(
    val exportedAt: Instant,
    val exportedAtString: String,
    val clientCount: Int,
    val appointmentCount: Int,
    val clientPackageCount: Int,
    val packageUsageCount: Int,
    val clientLedgerEntryCount: Int,
    val expenseCount: Int,
    val serviceCount: Int,
    val appointmentServiceLineCount: Int,
    val calendarBlockCount: Int,
    val workScheduleCount: Int,
    val workScheduleVersionCount: Int,
    val workScheduleIntervalCount: Int,
    val scheduleDayOverrideCount: Int,
    val scheduleDayOverrideIntervalCount: Int,
    val warnings: List<String>,
) {
    /**
     * Sum of the fourteen entity counts; exportedAt and warnings are not counted. For example, 2
     * clients, 3 appointments and 1 service with every other count zero give 6.
     */
    val totalEntityCount: Int
        get() = clientCount +
            appointmentCount +
            clientPackageCount +
            packageUsageCount +
            clientLedgerEntryCount +
            expenseCount +
            serviceCount +
            appointmentServiceLineCount +
            calendarBlockCount +
            workScheduleCount +
            workScheduleVersionCount +
            workScheduleIntervalCount +
            scheduleDayOverrideCount +
            scheduleDayOverrideIntervalCount
}
