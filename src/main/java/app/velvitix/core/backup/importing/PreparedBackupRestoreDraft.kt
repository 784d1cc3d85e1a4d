/*
 * Pairs a restore summary with the mapped entity plan as the result of a successful preflight;
 * toString shows only the schema version and the total entity count.
 */
package app.velvitix.core.backup.importing

import app.velvitix.core.backup.mapping.BackupRestoreEntityPlan
import app.velvitix.core.backup.validation.BackupRestoreSummary

internal class PreparedBackupRestoreDraft internal constructor(
    val summary: BackupRestoreSummary,
    val entityPlan: BackupRestoreEntityPlan,
) {
    override fun toString(): String {
        return "PreparedBackupRestoreDraft(" +
            "schemaVersion=${entityPlan.sourceSchemaVersion}, " +
            "totalEntityCount=${summary.totalEntityCount})"
    }
}
