/*
 * Holds one immutable snapshot of the settings screen: loaded preferences, counts of active
 * records for each optional feature, a freshness flag for each source, loading and refresh flags,
 * read failures, and any pending mutation, confirmation or write failure. Derived getters turn
 * these into permissions. Any change needs fresh device settings and no mutation in flight.
 * Changing a feature that is currently enabled also needs that feature's count to be fresh.
 */
package app.velvitix.feature.settings.ui

import app.velvitix.core.domain.scheduling.RegularAppointmentTailCounts

data class SettingsUiState(
    val preferences: SettingsPreferences? = null,
    val activeClientPackageCount: Int? = null,
    val activeExpenseCount: Int? = null,
    val regularAppointmentTailCounts: RegularAppointmentTailCounts? = null,
    val areDeviceSettingsFresh: Boolean = false,
    val isClientPackageCountFresh: Boolean = false,
    val isExpenseCountFresh: Boolean = false,
    val isRegularAppointmentTailCountFresh: Boolean = false,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val readFailures: List<SettingsReadFailure> = emptyList(),
    val mutationInFlight: SettingsMutation? = null,
    val disableConfirmation: SettingsDisableConfirmation? = null,
    val writeFailure: SettingsMutation? = null,
) {
    val canChangeClientPackages: Boolean
        get() = canWritePreferences &&
            when (preferences?.areClientPackagesEnabled) {
                // An enabled feature can change only once its count is fresh; for example,
                // packages enabled with isClientPackageCountFresh false gives false.
                true -> isClientPackageCountFresh
                false -> true
                // Null means preferences have not loaded yet, so no change is allowed.
                null -> false
            }

    val canChangeExpenses: Boolean
        get() = canWritePreferences &&
            when (preferences?.areExpensesEnabled) {
                true -> isExpenseCountFresh
                false -> true
                null -> false
            }

    val canChangeRegularAppointments: Boolean
        get() = canWritePreferences &&
            when (preferences?.areRegularAppointmentsEnabled) {
                true -> isRegularAppointmentTailCountFresh
                false -> true
                null -> false
            }

    val canChangeTheme: Boolean
        get() = canWritePreferences

    /**
     * Retry is offered only when at least one read failed and no write is running.
     */
    val canRetryReads: Boolean
        get() = readFailures.isNotEmpty() && mutationInFlight == null

    private val canWritePreferences: Boolean
        get() = areDeviceSettingsFresh && mutationInFlight == null
}
