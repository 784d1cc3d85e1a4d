package app.velvitix.app

internal class SyncBackupWriter(
    private val activity: MainActivity
) {
    /**
     * Delegates to the activity and returns its success flag unchanged.
     */
    suspend fun write(remotePath: String, encodedText: String): Boolean =
        activity.writeSyncBackupDocument(remotePath, encodedText)
}
