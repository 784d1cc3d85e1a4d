/*
 * Holds three positive caps for a backup import and checks a file size and an envelope's total
 * entity count against them. The constructor rejects zero or negative caps, and STANDARD supplies
 * the stock values.
 */
package app.velvitix.core.backup.validation

import app.velvitix.core.backup.dto.BackupEnvelope

/**
 * Local pre-import limits for backup files.
 * The total-entity limit is checked collection by collection, without overflowing
 * the running sum.
 */
data class BackupImportLimits(
    /** Maximum backup file size in bytes. */
    val maximumFileSizeBytes: Long,
    /** Maximum sum of all root entity collections. */
    val maximumTotalEntityCount: Int,
    /** Maximum number of validation issues. */
    val maximumValidationIssueCount: Int
) {
    init {
        require(maximumFileSizeBytes > 0L) {
            "maximumFileSizeBytes must be positive"
        }
        require(maximumTotalEntityCount > 0) {
            "maximumTotalEntityCount must be positive"
        }
        require(maximumValidationIssueCount > 0) {
            "maximumValidationIssueCount must be positive"
        }
    }

    fun exceedsFileSize(fileSizeBytes: Long): Boolean {
        // A negative size counts as exceeding too, so a bogus length never passes.
        return fileSizeBytes < 0L || fileSizeBytes > maximumFileSizeBytes
    }

    fun exceedsEntityLimit(envelope: BackupEnvelope): Boolean {
        val sizes = intArrayOf(
            envelope.clients.size,
            envelope.appointments.size,
            envelope.clientPackages.size,
            envelope.packageUsages.size,
            envelope.clientLedgerEntries.size,
            envelope.expenses.size,
            envelope.services.size,
            envelope.appointmentServiceLines.size,
            envelope.calendarBlocks.size,
            envelope.workSchedules.size,
            envelope.workScheduleVersions.size,
            envelope.workScheduleIntervals.size,
            envelope.scheduleDayOverrides.size,
            envelope.scheduleDayOverrideIntervals.size
        )
        var total = 0
        for (size in sizes) {
            // Checking against the remaining room before adding keeps total within Int range and
            // never above the cap: with a cap of 75,000 and sizes 70,000 then 10,000, the second
            // check is 10,000 > 5,000, so it returns true without computing 80,000. A sum exactly
            // equal to the cap returns false.
            if (size > maximumTotalEntityCount - total) return true
            total += size
        }
        return false
    }

    companion object {
        /**
         * Standard local import cap.
         */
        const val STANDARD_MAXIMUM_FILE_SIZE_MIB: Long = 25L

        val STANDARD = BackupImportLimits(
            maximumFileSizeBytes = STANDARD_MAXIMUM_FILE_SIZE_MIB * 1024L * 1024L,
            maximumTotalEntityCount = 75_000,
            maximumValidationIssueCount = 100
        )

    }
}
