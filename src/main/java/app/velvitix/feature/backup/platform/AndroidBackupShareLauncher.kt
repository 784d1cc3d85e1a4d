/*
 * Starts a share chooser for a backup file, but first checks that its URI uses the content scheme
 * and the app's own backup-share authority, then maps the outcome to a launch result. The Intent
 * launch is an injected function. The context constructors build the expected authority from the
 * package name plus a fixed suffix, so a test can supply its own launch function.
 */
package app.velvitix.feature.backup.platform

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

class AndroidBackupShareLauncher(
    private val expectedAuthority: String,
    private val startActivity: (Intent) -> Unit,
) : BackupShareLauncher {
    /** Convenience constructor for the real Activity chooser launch path. */
    constructor(context: Context) : this(
        expectedAuthority = "${context.applicationContext.packageName}$BACKUP_SHARE_AUTHORITY_SUFFIX",
        startActivity = { intent ->
            // A non-Activity context needs a new task to start an Activity.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        },
    )

    /**
     * Keeps the derived authority but takes the caller's launch function, so no NEW_TASK flag is
     * added here.
     */
    constructor(context: Context, startActivity: (Intent) -> Unit) : this(
        expectedAuthority = "${context.applicationContext.packageName}$BACKUP_SHARE_AUTHORITY_SUFFIX",
        startActivity = startActivity,
    )

    override fun launch(sharedFile: BackupSharedFile?): BackupShareLaunchResult {
        // A null file, a non-content scheme or a foreign authority all give INVALID_CONTENT_URI
        // before any Intent is built; for package com.example the only accepted authority is
        // com.example.backup-files.
        if (sharedFile == null || sharedFile.contentUri.scheme != "content" || sharedFile.contentUri.authority != expectedAuthority) {
            return BackupShareLaunchResult.INVALID_CONTENT_URI
        }
        val intent = backupShareChooserIntent(sharedFile)
        return try {
            startActivity(intent)
            BackupShareLaunchResult.LAUNCHED
        } catch (error: ActivityNotFoundException) {
            BackupShareLaunchResult.UNAVAILABLE
        } catch (error: SecurityException) {
            BackupShareLaunchResult.UNAVAILABLE
        }
    }

    private companion object {
        /** Suffix of the FileProvider authority used for backup shares. */
        const val BACKUP_SHARE_AUTHORITY_SUFFIX = ".backup-files"
    }
}
