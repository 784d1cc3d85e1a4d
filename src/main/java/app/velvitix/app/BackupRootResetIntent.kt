/*
 * Builds an intent that clears the task and restarts MainActivity as its root with a root reset
 * token attached, and lets the receiver read that token and later remove it.
 */
package app.velvitix.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.velvitix.core.data.transaction.VelvitixRootResetToken

private const val BACKUP_ROOT_RESET_TOKEN_EXTRA = "app.velvitix.extra.BACKUP_ROOT_RESET_TOKEN"

internal fun Context.createBackupRootResetIntent(encodedToken: String): Intent? {
    // A token that fails to decode yields a null intent rather than a restart carrying an unusable
    // token.
    if (VelvitixRootResetToken.decode(encodedToken) == null) return null
    return Intent.makeRestartActivityTask(ComponentName(this, MainActivity::class.java))
        .putExtra(BACKUP_ROOT_RESET_TOKEN_EXTRA, encodedToken)
}

internal fun Intent.backupRootResetToken(): String? =
    getStringExtra(BACKUP_ROOT_RESET_TOKEN_EXTRA)

internal fun Intent.clearBackupRootResetToken() {
    removeExtra(BACKUP_ROOT_RESET_TOKEN_EXTRA)
}
