/*
 * Pairs a one-off import notice kind with a Long id, which the UI passes back to consume it.
 */
package app.velvitix.feature.backup.ui

data class BackupImportNotice(
    val id: Long,
    val kind: BackupImportNoticeKind,
)
