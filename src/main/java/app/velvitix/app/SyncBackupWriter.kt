package app.velvitix.app

internal class SyncBackupWriter(
    private val activity: MainActivity
) {
    /**
     * Delegates to the activity and returns its success flag unchanged.
     */
    suspend fun write(targetUri: String, content: String): Boolean =
        activity.writeSyncBackupDocument(targetUri, content)
}
