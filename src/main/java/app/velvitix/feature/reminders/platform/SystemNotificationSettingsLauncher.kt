package app.velvitix.feature.reminders.platform

/** Narrow seam for OS notification settings navigation. */
fun interface SystemNotificationSettingsLauncher {
    /**
     * This lets callers swap settings navigation without depending on Android intents.
     */
    fun launch()
}
