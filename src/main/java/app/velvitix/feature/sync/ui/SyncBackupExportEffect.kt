package app.velvitix.feature.sync.ui

/**
 * One-shot export request.
 *
 * [id] tells repeated requests with the same [filename] apart.
 */
data class SyncBackupExportEffect(
    val id: Long,
    /** Suggested name for the exported file. */
    val filename: String,
)
