package app.velvitix.app

import android.content.ContentResolver

internal class SyncBackupWriter(
    private val contentResolver: ContentResolver
) {
    /**
     * Delegates to [MainActivity.writeSyncBackupDocument] and returns its success flag unchanged.
     */
    suspend fun write(targetUri: String, content: String): Boolean =
        MainActivity.writeSyncBackupDocument(contentResolver, targetUri, content)
}
