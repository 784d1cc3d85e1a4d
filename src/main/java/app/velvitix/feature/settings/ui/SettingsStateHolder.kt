package app.velvitix.feature.settings.ui

import app.velvitix.app.environment.DeviceSettingsState
import app.velvitix.core.domain.packages.ClientPackageEffectiveState
import app.velvitix.core.domain.scheduling.RegularAppointmentTailCounts
import app.velvitix.core.preferences.DeviceSettings
import app.velvitix.feature.expenses.ui.ExpenseHistoryReadState
import app.velvitix.feature.packages.domain.AccountingPackagesOverviewProjection
import app.velvitix.feature.packages.ui.AccountingPackagesOverviewUiState

/**
 * Merges the four reads and the local screen state into one SettingsUiState. It reads nothing
 * else, so equal inputs give an equal state.
 */
internal fun buildSettingsUiState(
    deviceSettingsState: DeviceSettingsState,
    packagesState: AccountingPackagesOverviewUiState,
    expenseState: ExpenseHistoryReadState,
    regularAppointmentTailState: SettingsReadValue<RegularAppointmentTailCounts>,
    localState: SettingsLocalState,
): SettingsUiState {
    val deviceSettings = deviceSettingsState.toSettingsReadValue()
    val activePackageCount = packagesState.toActivePackageCountReadValue()
    val activeExpenseCount = expenseState.toActiveExpenseCountReadValue()
    // Order is fixed: device settings, regular appointments, packages, expenses. A failed read may
    // still supply its previous value below.
    val readFailures = buildList {
        if (deviceSettings.hasFailure) add(SettingsReadFailure.DEVICE_SETTINGS)
        if (regularAppointmentTailState.hasFailure) add(SettingsReadFailure.REGULAR_APPOINTMENTS)
        if (activePackageCount.hasFailure) add(SettingsReadFailure.CLIENT_PACKAGES)
        if (activeExpenseCount.hasFailure) add(SettingsReadFailure.EXPENSES)
    }
    // A pending confirmation is kept only while the data it was based on is still fresh and unchanged.
    val disableConfirmation = localState.disableConfirmation?.takeIf { confirmation ->
        when (confirmation) {
            is SettingsDisableConfirmation.ClientPackages -> deviceSettings.isFresh &&
                deviceSettings.value?.areClientPackagesEnabled == true &&
                activePackageCount.isFresh &&
                activePackageCount.value == confirmation.activeCount

            is SettingsDisableConfirmation.Expenses -> deviceSettings.isFresh &&
                deviceSettings.value?.areExpensesEnabled == true &&
                activeExpenseCount.isFresh &&
                activeExpenseCount.value == confirmation.activeCount

            is SettingsDisableConfirmation.RegularAppointments -> deviceSettings.isFresh &&
                deviceSettings.value?.areRegularAppointmentsEnabled == true &&
                regularAppointmentTailState.isFresh &&
                regularAppointmentTailState.value == RegularAppointmentTailCounts(
                    upcomingCount = confirmation.upcomingCount,
                    seriesCount = confirmation.seriesCount,
                )
        }
    }

    // isLoading and isRefreshing are true when any single source is, while freshness stays per
    // source so each value can be marked stale on its own.
    return SettingsUiState(
        preferences = deviceSettings.value,
        clientPackagesActiveCount = activePackageCount.value,
        expensesActiveCount = activeExpenseCount.value,
        regularAppointmentTailCounts = regularAppointmentTailState.value,
        preferencesAreFresh = deviceSettings.isFresh,
        clientPackagesCountIsFresh = activePackageCount.isFresh,
        expensesCountIsFresh = activeExpenseCount.isFresh,
        regularAppointmentTailCountsAreFresh = regularAppointmentTailState.isFresh,
        isLoading = deviceSettings.isLoading ||
            activePackageCount.isLoading ||
            activeExpenseCount.isLoading ||
            regularAppointmentTailState.isLoading,
        isRefreshing = deviceSettings.isRefreshing ||
            activePackageCount.isRefreshing ||
            activeExpenseCount.isRefreshing ||
            regularAppointmentTailState.isRefreshing,
        readFailures = readFailures,
        mutationInFlight = localState.mutationInFlight,
        disableConfirmation = disableConfirmation,
        writeFailure = localState.writeFailure,
    )
}

/**
 * Failed keeps the previous settings when there were any, so the screen can still show them next
 * to a failure.
 */
private fun DeviceSettingsState.toSettingsReadValue(): SettingsReadValue<SettingsPreferences> = when (this) {
    DeviceSettingsState.Loading -> SettingsReadValue.loading()
    is DeviceSettingsState.Ready -> SettingsReadValue.ready(settings.toSettingsPreferences())
    is DeviceSettingsState.Refreshing -> SettingsReadValue.refreshing(previous.toSettingsPreferences())
    is DeviceSettingsState.Failed -> SettingsReadValue.failed(previous?.toSettingsPreferences())
}

private fun DeviceSettings.toSettingsPreferences(): SettingsPreferences = SettingsPreferences(
    areClientPackagesEnabled = areClientPackagesEnabled,
    areRegularAppointmentsEnabled = areRegularAppointmentsEnabled,
    areExpensesEnabled = areExpensesEnabled,
    themeMode = themeMode,
)

private fun AccountingPackagesOverviewUiState.toActivePackageCountReadValue(): SettingsReadValue<Int> = when (this) {
    AccountingPackagesOverviewUiState.Loading -> SettingsReadValue.loading()
    is AccountingPackagesOverviewUiState.Ready -> SettingsReadValue.ready(content.activePackageCount())
    is AccountingPackagesOverviewUiState.Refreshing -> SettingsReadValue.refreshing(previous.activePackageCount())
    is AccountingPackagesOverviewUiState.Failed -> SettingsReadValue.failed(previous?.activePackageCount())
}

/**
 * Only items whose effective state is ACTIVE count. For example, three items with one ACTIVE give
 * 1.
 */
private fun AccountingPackagesOverviewProjection.activePackageCount(): Int =
    items.count { it.effectiveState == ClientPackageEffectiveState.ACTIVE }

/**
 * The count is the size of currentActiveExpenses. Failed with no previous index gives a null
 * count.
 */
private fun ExpenseHistoryReadState.toActiveExpenseCountReadValue(): SettingsReadValue<Int> = when (this) {
    ExpenseHistoryReadState.Loading -> SettingsReadValue.loading()
    is ExpenseHistoryReadState.Ready -> SettingsReadValue.ready(index.currentActiveExpenses.size)
    is ExpenseHistoryReadState.Refreshing -> SettingsReadValue.refreshing(previous.currentActiveExpenses.size)
    is ExpenseHistoryReadState.Failed -> SettingsReadValue.failed(previous?.currentActiveExpenses?.size)
}

internal fun <Value> SettingsReadValue.Companion.loading(): SettingsReadValue<Value> = SettingsReadValue(
    value = null,
    isFresh = false,
    isLoading = true,
    isRefreshing = false,
    hasFailure = false,
)

/**
 * Only ready sets isFresh, so a disable confirmation survives only while every value it depends on
 * came from a ready read.
 */
internal fun <Value> SettingsReadValue.Companion.ready(value: Value): SettingsReadValue<Value> = SettingsReadValue(
    value = value,
    isFresh = true,
    isLoading = false,
    isRefreshing = false,
    hasFailure = false,
)

/**
 * Keeps the old value but is not fresh, so a pending confirmation is dropped while its data
 * reloads.
 */
internal fun <Value> SettingsReadValue.Companion.refreshing(value: Value): SettingsReadValue<Value> = SettingsReadValue(
    value = value,
    isFresh = false,
    isLoading = false,
    isRefreshing = true,
    hasFailure = false,
)

/**
 * value is null when nothing was read before the failure.
 */
internal fun <Value> SettingsReadValue.Companion.failed(value: Value?): SettingsReadValue<Value> = SettingsReadValue(
    value = value,
    isFresh = false,
    isLoading = false,
    isRefreshing = false,
    hasFailure = true,
)
