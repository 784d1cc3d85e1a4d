/*
 * Kinds of export outcome that a BackupExportNotice can report to the user.
 */
package app.velvitix.feature.backup.ui

enum class BackupExportNoticeKind {
    SAVED,
    PREPARATION_FAILED,
    SAVE_FAILED,
    PARTIAL_DOCUMENT_MAY_REMAIN,
}
