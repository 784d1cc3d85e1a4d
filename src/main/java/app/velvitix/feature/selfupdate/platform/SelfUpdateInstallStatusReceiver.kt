/*
 * Turns the installer's status broadcast into a SelfUpdateInstallStatus and hands it to the
 * self-update coordinator. A broadcast with another action is dropped without effect, and so is
 * one that arrives when the application has no container or no self-update feature.
 */
package app.velvitix.feature.selfupdate.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat
import app.velvitix.app.VelvitixApplication
import app.velvitix.feature.selfupdate.SelfUpdateInstallStatus

/**
 * Receives the result of a self-update install session and forwards it to the self-update
 * coordinator.
 */
class SelfUpdateInstallStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_INSTALL_STATUS) return
        val container = (context.applicationContext as? VelvitixApplication)?.appContainer ?: return
        val coordinator = container.selfUpdate?.coordinator ?: return
        coordinator.onInstallStatus(intent.toInstallStatus())
    }

    companion object {
        const val ACTION_INSTALL_STATUS = "app.velvitix.selfupdate.INSTALL_STATUS"
    }
}

/** Maps the installer's status extra; anything other than success, user action or abort is a failure. */
private fun Intent.toInstallStatus(): SelfUpdateInstallStatus =
    when (getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
        // When the status extra is absent it falls back to STATUS_FAILURE, which lands in the
        // Failed branch.
        PackageInstaller.STATUS_SUCCESS -> SelfUpdateInstallStatus.Succeeded
        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
            // A pending-user-action status is usable only with its confirmation Intent, and
            // without it the result is treated as Failed.
            val confirmation = IntentCompat.getParcelableExtra(this, Intent.EXTRA_INTENT, Intent::class.java)
            if (confirmation == null) {
                SelfUpdateInstallStatus.Failed
            } else {
                SelfUpdateInstallStatus.PendingUserAction(AndroidSelfUpdateInstallConfirmation(confirmation))
            }
        }
        // Aborted stays distinct from Failed so the coordinator can tell an aborted session from
        // other failures.
        PackageInstaller.STATUS_FAILURE_ABORTED -> SelfUpdateInstallStatus.Aborted
        else -> SelfUpdateInstallStatus.Failed
    }
