package app.velvitix.feature.reminders.platform

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Opens the application's notification settings, falling back to its details screen. */
class AndroidSystemNotificationSettingsLauncher(
    private val packageName: String,
    private val startActivity: (Intent) -> Unit
) : SystemNotificationSettingsLauncher {
    override fun launch() {
        // The app-specific notification screen is tried first. If it is missing or refused, the
        // generic app details screen is used instead.
        val notificationSettings = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        try {
            startActivity(notificationSettings)
        } catch (_: ActivityNotFoundException) {
            launchApplicationDetails()
        } catch (_: SecurityException) {
            launchApplicationDetails()
        }
    }

    /**
     * Failures here are swallowed, so launch never propagates ActivityNotFoundException or
     * SecurityException.
     */
    private fun launchApplicationDetails() {
        val applicationDetails = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:$packageName"))
        try {
            startActivity(applicationDetails)
        } catch (_: ActivityNotFoundException) {
            // Starting a system settings screen is a convenience; failure must not crash the reminder settings screen.
        } catch (_: SecurityException) {
            // Same as above: the navigation is non-essential.
        }
    }
}
