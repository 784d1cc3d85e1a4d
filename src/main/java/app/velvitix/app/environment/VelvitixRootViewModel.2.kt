package app.velvitix.app.environment

import app.velvitix.core.domain.expenses.ExpenseHistoryIndex
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import app.velvitix.core.preferences.DeviceSettings
import app.velvitix.core.preferences.DeviceSettingsRepository
import app.velvitix.feature.accounting.ui.AccountingDashboardSharedReadFailure
import app.velvitix.feature.accounting.ui.AccountingDashboardSharedValueState
import app.velvitix.feature.accounting.ui.AccountingFeatureVisibility
import app.velvitix.feature.accounting.ui.AccountingFeatureVisibilityState
import app.velvitix.feature.expenses.ui.ExpenseHistoryReadState
import app.velvitix.feature.scheduling.ui.CalendarSharedLedgerState
import app.velvitix.feature.scheduling.ui.CalendarSharedReadState
import app.velvitix.feature.today.ui.TodaySharedValueState

import java.util.concurrent.CancellationException

/**
 * Builds the calendar's read state from settings, with a Loading ledger unless a ledger state is
 * supplied. Refreshing and Failed keep the previous settings; after Failed that may be null, so
 * settingsFailed is the only failure signal.
 */
internal fun DeviceSettingsState.toCalendarSharedReadState(
    ledger: CalendarSharedLedgerState = CalendarSharedLedgerState.Loading,
): CalendarSharedReadState = when (this) {
    // No settings exist yet, so settings is null and settingsLoading tells the calendar to wait.
    DeviceSettingsState.Loading -> CalendarSharedReadState(
        settings = null,
        ledger = ledger,
        settingsLoading = true,
    )
    is DeviceSettingsState.Refreshing -> CalendarSharedReadState(
        settings = previous,
        ledger = ledger,
        settingsRefreshing = true,
    )
    is DeviceSettingsState.Ready -> CalendarSharedReadState(
        settings = settings,
        ledger = ledger,
    )
    is DeviceSettingsState.Failed -> CalendarSharedReadState(
        settings = previous,
        ledger = ledger,
        settingsFailed = true,
    )
}

/**
 * The calendar ledger state gets only the previous index on failure; the failure value itself is
 * dropped.
 */
internal fun ClientLedgerIndexState.toCalendarSharedLedgerState(): CalendarSharedLedgerState =
    when (this) {
        ClientLedgerIndexState.Loading -> CalendarSharedLedgerState.Loading
        is ClientLedgerIndexState.Refreshing -> CalendarSharedLedgerState.Refreshing(previous)
        is ClientLedgerIndexState.Ready -> CalendarSharedLedgerState.Ready(index)
        is ClientLedgerIndexState.Failed -> CalendarSharedLedgerState.Failed(previous)
    }

/**
 * A ledger failure is tagged as Ledger so the dashboard can tell it apart from an expense failure,
 * and the previous index stays visible.
 */
internal fun ClientLedgerIndexState.toAccountingDashboardLedgerState():
    AccountingDashboardSharedValueState<ClientLedgerIndex> =
    when (this) {
        ClientLedgerIndexState.Loading -> AccountingDashboardSharedValueState.Loading
        is ClientLedgerIndexState.Refreshing -> AccountingDashboardSharedValueState.Refreshing(previous)
        is ClientLedgerIndexState.Ready -> AccountingDashboardSharedValueState.Ready(index)
        is ClientLedgerIndexState.Failed -> AccountingDashboardSharedValueState.Failed(
            AccountingDashboardSharedReadFailure.Ledger(failure),
            previous,
        )
    }

/**
 * Expense failures are tagged as Expense, the counterpart of the ledger projection, and keep the
 * previous index.
 */
internal fun ExpenseHistoryIndexState.toAccountingDashboardExpenseState():
    AccountingDashboardSharedValueState<ExpenseHistoryIndex> =
    when (this) {
        ExpenseHistoryIndexState.Loading -> AccountingDashboardSharedValueState.Loading
        is ExpenseHistoryIndexState.Refreshing -> AccountingDashboardSharedValueState.Refreshing(previous)
        is ExpenseHistoryIndexState.Ready -> AccountingDashboardSharedValueState.Ready(index)
        is ExpenseHistoryIndexState.Failed -> AccountingDashboardSharedValueState.Failed(
            AccountingDashboardSharedReadFailure.Expense(failure),
            previous,
        )
    }

/**
 * The expense history screen gets the failure untagged, because it has only this one source.
 */
internal fun ExpenseHistoryIndexState.toExpenseHistoryReadState(): ExpenseHistoryReadState =
    when (this) {
        ExpenseHistoryIndexState.Loading -> ExpenseHistoryReadState.Loading
        is ExpenseHistoryIndexState.Refreshing -> ExpenseHistoryReadState.Refreshing(previous)
        is ExpenseHistoryIndexState.Ready -> ExpenseHistoryReadState.Ready(index)
        is ExpenseHistoryIndexState.Failed -> ExpenseHistoryReadState.Failed(
            failure,
            previous,
        )
    }

internal fun DeviceSettingsState.toAccountingFeatureVisibilityState():
    AccountingFeatureVisibilityState = when (this) {
        DeviceSettingsState.Loading -> AccountingFeatureVisibilityState.Loading
        is DeviceSettingsState.Refreshing -> AccountingFeatureVisibilityState.Refreshing(
            previous.toAccountingFeatureVisibility(),
        )
        is DeviceSettingsState.Ready -> AccountingFeatureVisibilityState.Ready(
            settings.toAccountingFeatureVisibility(),
        )
        is DeviceSettingsState.Failed -> AccountingFeatureVisibilityState.Failed(
            previous?.toAccountingFeatureVisibility(),
        )
    }

/**
 * Only the packages and expenses flags reach accounting visibility. Other settings changes do not
 * alter it.
 */
private fun DeviceSettings.toAccountingFeatureVisibility(): AccountingFeatureVisibility =
    AccountingFeatureVisibility(
        areClientPackagesEnabled = areClientPackagesEnabled,
        areExpensesEnabled = areExpensesEnabled,
    )

/**
 * Only cancellation is rethrown so coroutine cancellation still reaches the caller. A failed write
 * just leaves the marker unset.
 */
internal suspend fun markCalendarExpansionFirstRevealShownBestEffort(
    repository: DeviceSettingsRepository,
) {
    try {
        repository.markCalendarExpansionFirstRevealShown()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // Best effort: a failed marker write is ignored so it never fails the caller.
    }
}


/**
 * Loading, and Failed with no previous settings, both count as enabled, so regular appointments
 * stay available until loaded settings turn them off.
 */
internal fun DeviceSettingsState.areRegularAppointmentsEnabled(): Boolean = when (this) {
    DeviceSettingsState.Loading -> true
    is DeviceSettingsState.Refreshing -> previous.areRegularAppointmentsEnabled
    is DeviceSettingsState.Ready -> settings.areRegularAppointmentsEnabled
    is DeviceSettingsState.Failed -> previous?.areRegularAppointmentsEnabled ?: true
}

/**
 * Projects device settings to Today's package-enabled flag, keeping the
 * previous value (or null) when settings failed to load.
 */
internal fun DeviceSettingsState.toTodayPackageSettingsState(): TodaySharedValueState<Boolean> =
    when (this) {
        // Loading carries no value, so Today cannot read a package flag until a first load ends.
        DeviceSettingsState.Loading -> TodaySharedValueState.Loading
        is DeviceSettingsState.Refreshing -> TodaySharedValueState.Refreshing(
            previous.areClientPackagesEnabled,
        )
        is DeviceSettingsState.Ready -> TodaySharedValueState.Ready(
            settings.areClientPackagesEnabled,
        )
        is DeviceSettingsState.Failed -> TodaySharedValueState.Failed(
            previous?.areClientPackagesEnabled,
        )
    }

/**
 * Projects the ledger index state to Today's value state, keeping the
 * previous index when the ledger failed to load.
 */
internal fun ClientLedgerIndexState.toTodayLedgerState(): TodaySharedValueState<ClientLedgerIndex> =
    when (this) {
        ClientLedgerIndexState.Loading -> TodaySharedValueState.Loading
        is ClientLedgerIndexState.Refreshing -> TodaySharedValueState.Refreshing(previous)
        is ClientLedgerIndexState.Ready -> TodaySharedValueState.Ready(index)
        is ClientLedgerIndexState.Failed -> TodaySharedValueState.Failed(previous)
    }
