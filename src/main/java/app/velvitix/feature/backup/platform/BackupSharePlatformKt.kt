/*
 * Builds the cache directory for backups waiting to be shared and the chooser intent that sends
 * one as JSON with temporary read access. The file's content URI is placed both in EXTRA_STREAM
 * and in clip data so receivers can read it.
 */
@file:JvmName("BackupSharePlatformKt")

package app.velvitix.feature.backup.platform

import android.content.ClipData
import android.content.Context
import android.content.Intent
import java.io.File

const val BACKUP_SHARE_CACHE_DIRECTORY = "backup-share"
private const val CLIP_LABEL = "Velvitix backup"

fun backupShareCacheDirectory(context: Context): File {
    return File(context.applicationContext.cacheDir, BACKUP_SHARE_CACHE_DIRECTORY)
}

fun backupShareChooserIntent(sharedFile: BackupSharedFile): Intent {
    val clipData = ClipData.newRawUri(
        CLIP_LABEL,
        sharedFile.contentUri,
    )
    // EXTRA_STREAM is where receivers look for the file, and the read grant applies to the URI
    // carried in clipData.
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = BACKUP_JSON_MIME_TYPE
        putExtra(Intent.EXTRA_STREAM, sharedFile.contentUri)
        this.clipData = clipData
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The clip data and read grant are repeated on the chooser so the permission reaches the app
    // the user picks, not only the inner intent.
    return Intent.createChooser(shareIntent, null).apply {
        this.clipData = clipData
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
