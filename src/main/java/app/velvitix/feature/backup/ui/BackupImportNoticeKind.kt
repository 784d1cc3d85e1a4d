/*
 * Lists the outcomes an import notice can report to the user.
 */
package app.velvitix.feature.backup.ui

enum class BackupImportNoticeKind {
    CANNOT_OPEN_FILE,
    FILE_NOT_SUITABLE,
    READY_TO_RESTORE,
    RESTORE_FAILED,
    RESTORE_BLOCKED_BY_SYNC,
}
