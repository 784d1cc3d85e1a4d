/*
 * Each variant holds the counts a confirmation needs before disabling a feature: active packages,
 * upcoming appointments with their series, or active expenses.
 */
package app.velvitix.feature.settings.ui

/** A settings disable awaiting explicit user confirmation. */
sealed interface SettingsDisableConfirmation {
    data class ClientPackages(val activeCount: Int) : SettingsDisableConfirmation
    data class RegularAppointments(
        val upcomingCount: Int,
        val seriesCount: Int,
    ) : SettingsDisableConfirmation

    data class Expenses(val activeCount: Int) : SettingsDisableConfirmation
}
