package app.velvitix.feature.backup.ui

/**
 * The id is the value consumeBackupExportNotice takes to dismiss this notice.
 */
internal data class BackupExportNotice(
    val id: Long,
    val kind: BackupExportNoticeKind,
)
