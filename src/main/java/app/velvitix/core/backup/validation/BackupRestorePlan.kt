/*
 * Bundles a backup envelope with its summary behind a private constructor, so create is the only
 * way to build a plan. create stores snapshots: each envelope collection and the summary's
 * warnings are copied into unmodifiable lists, so later changes to the caller's lists do not reach
 * the plan.
 */
package app.velvitix.core.backup.validation

import app.velvitix.core.backup.dto.BackupEnvelope
import java.util.ArrayList
import java.util.Collections

/**
 * Validated restore handoff produced by core validation. It keeps the backup payload and
 * its summary together.
 */
class BackupRestorePlan private constructor(
    val envelope: BackupEnvelope,
    val summary: BackupRestoreSummary
) {
    companion object {
        fun create(
            envelope: BackupEnvelope,
            summary: BackupRestoreSummary
        ): BackupRestorePlan {
            return BackupRestorePlan(
                envelope = envelope.defensiveCopy(),
                summary = summary.copy(warnings = summary.warnings.immutableList())
            )
        }
    }
}

/**
 * Fixed warnings shown before restore: current app data will be replaced after confirmation, and a
 * fresh copy is best saved first.
 */
val BACKUP_RESTORE_WARNINGS: List<String> = listOf(
    "Восстановление заменит текущие данные приложения после подтверждения.",
    "Перед этим лучше сохранить свежую копию."
).immutableList()

// Copies every collection so the backup DTO is independent from the caller's mutable lists.
fun BackupEnvelope.defensiveCopy(): BackupEnvelope {
    // Fields other than the fourteen lists are carried over by copy as they are.
    return copy(
        clients = clients.immutableList(),
        appointments = appointments.immutableList(),
        clientPackages = clientPackages.immutableList(),
        packageUsages = packageUsages.immutableList(),
        clientLedgerEntries = clientLedgerEntries.immutableList(),
        expenses = expenses.immutableList(),
        services = services.immutableList(),
        appointmentServiceLines = appointmentServiceLines.immutableList(),
        calendarBlocks = calendarBlocks.immutableList(),
        workSchedules = workSchedules.immutableList(),
        workScheduleVersions = workScheduleVersions.immutableList(),
        workScheduleIntervals = workScheduleIntervals.immutableList(),
        scheduleDayOverrides = scheduleDayOverrides.immutableList(),
        scheduleDayOverrideIntervals = scheduleDayOverrideIntervals.immutableList()
    )
}

/**
 * Copies into a new ArrayList before wrapping, so the result neither follows later changes to the
 * source nor can be changed through.
 */
private fun <T> List<T>.immutableList(): List<T> = Collections.unmodifiableList(ArrayList(this))
