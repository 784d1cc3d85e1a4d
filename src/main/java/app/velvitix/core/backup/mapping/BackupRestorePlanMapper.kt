/*
 * Turns a BackupRestorePlan into a BackupRestoreEntityPlan or a mapping failure, given a
 * cancellation checkpoint callback.
 */
package app.velvitix.core.backup.mapping

import app.velvitix.core.backup.validation.BackupRestorePlan

internal interface BackupRestorePlanMapper {
    fun map(
        plan: BackupRestorePlan,
        cancellationCheckpoint: () -> Unit,
    ): BackupImportMappingResult<BackupRestoreEntityPlan>
}
