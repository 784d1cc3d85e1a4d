/*
 * One snapshot of export UI state: a busy flag plus at most one pending effect and one pending
 * notice.
 */
package app.velvitix.feature.backup.ui

data class BackupExportUiState(
    val isBusy: Boolean = false,
    val effect: BackupExportEffect? = null,
    val notice: BackupExportNotice? = null,
)
