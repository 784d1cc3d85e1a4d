/*
 * Wraps the content Uri under which a backup file is shared.
 */
package app.velvitix.feature.backup.platform

import android.net.Uri

data class BackupSharedFile(
    val contentUri: Uri,
)
