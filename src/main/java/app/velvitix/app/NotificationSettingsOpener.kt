/*
 * Wraps the notification settings launcher as a callback that launches it when invoked.
 */
package app.velvitix.app

import app.velvitix.feature.reminders.platform.AndroidSystemNotificationSettingsLauncher

internal class NotificationSettingsOpener(
    private val launcher: AndroidSystemNotificationSettingsLauncher
) : () -> Unit {
    override fun invoke() = launcher.launch()
}
