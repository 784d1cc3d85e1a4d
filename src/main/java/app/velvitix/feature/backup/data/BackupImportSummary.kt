/*
 * Describes a backup being imported: its creation time, a count for each entity type, and any
 * warnings. Instances come only from create, which copies warnings into a read-only list. Two
 * derived properties and a short toString read the stored counts.
 */
package app.velvitix.feature.backup.data

import java.time.Instant
import java.util.ArrayList
import java.util.Collections

/**
 * This is a plain class rather than a data class, so it has no copy or generated equals. The
 * private constructor forces construction through create.
 */
class BackupImportSummary private constructor(
    val createdAt: Instant,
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
     * True once at least one work schedule is counted. The version, interval and override counts
     * are not consulted.
     */
    val schedulingConfigured: Boolean get() = workScheduleCount > 0
    /**
     * Sums all fourteen counts again on each read. For example, 3 clients, 5 appointments and zero
     * elsewhere give 8. Int addition is unchecked, so very large counts would wrap around.
     */
    val totalEntityCount: Int
        get() =
            clientCount + appointmentCount + clientPackageCount + packageUsageCount + clientLedgerEntryCount +
                expenseCount + serviceCount + appointmentServiceLineCount + calendarBlockCount +
                workScheduleCount + workScheduleVersionCount + workScheduleIntervalCount +
                scheduleDayOverrideCount + scheduleDayOverrideIntervalCount
    companion object {
        /**
         * Passes every count through unchanged with no range check. Only warnings is copied and
         * wrapped read-only, so later edits to the caller's list do not show through.
         */
        fun create(
            createdAt: Instant,
            clientCount: Int,
            appointmentCount: Int,
            clientPackageCount: Int,
            packageUsageCount: Int,
            clientLedgerEntryCount: Int,
            expenseCount: Int,
            serviceCount: Int,
            appointmentServiceLineCount: Int,
            calendarBlockCount: Int,
            workScheduleCount: Int,
            workScheduleVersionCount: Int,
            workScheduleIntervalCount: Int,
            scheduleDayOverrideCount: Int,
            scheduleDayOverrideIntervalCount: Int,
            warnings: List<String>,
        ): BackupImportSummary =
            BackupImportSummary(
                createdAt = createdAt,
                clientCount = clientCount,
                appointmentCount = appointmentCount,
                clientPackageCount = clientPackageCount,
                packageUsageCount = packageUsageCount,
                clientLedgerEntryCount = clientLedgerEntryCount,
                expenseCount = expenseCount,
                serviceCount = serviceCount,
                appointmentServiceLineCount = appointmentServiceLineCount,
                calendarBlockCount = calendarBlockCount,
                workScheduleCount = workScheduleCount,
                workScheduleVersionCount = workScheduleVersionCount,
                workScheduleIntervalCount = workScheduleIntervalCount,
                scheduleDayOverrideCount = scheduleDayOverrideCount,
                scheduleDayOverrideIntervalCount = scheduleDayOverrideIntervalCount,
                warnings = Collections.unmodifiableList(ArrayList(warnings)),
            )
    }
    /**
     * Prints only the creation time and the total. Per-type counts and warnings are left out.
     */
    override fun toString(): String = "BackupImportSummary(createdAt=$createdAt, totalEntityCount=$totalEntityCount)"
}
