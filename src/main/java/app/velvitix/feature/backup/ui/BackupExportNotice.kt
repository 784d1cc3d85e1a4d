/*
 * Pairs an export outcome kind with an id for consumeBackupExportNotice to match.
 */
package app.velvitix.feature.backup.ui

data class BackupExportNotice(
    val id: Long,
    val kind: BackupExportNoticeKind,
)
