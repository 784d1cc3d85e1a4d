/*
 * Holds a core restore draft until restore is called, converting its summary to the feature form
 * once, at construction.
 */
package app.velvitix.feature.backup.data

import app.velvitix.core.backup.importing.PreparedBackupRestoreDraft

internal class DefaultPreparedBackupImport(
    val draft: PreparedBackupRestoreDraft,
) : PreparedBackupImport {

    override val summary: BackupImportSummary = draft.summary.toFeatureSummary()

    /**
     * The string shows only the summary's total entity count and none of the draft's contents.
     */
    override fun toString(): String = "DefaultPreparedBackupImport(" +
        "totalEntityCount=${summary.totalEntityCount}" +
        ")"
}
