/*
 * Read sources that can fail, listed for retryFailedReads to retry.
 */
package app.velvitix.feature.settings.ui

enum class SettingsReadFailure {
    DEVICE_SETTINGS,
    REGULAR_APPOINTMENTS,
    CLIENT_PACKAGES,
    EXPENSES,
}
