/*
 * Bundles nullable device settings, a ledger status that defaults to Loading, and loading,
 * refreshing and failure flags for calendar reads.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.preferences.DeviceSettings

data class CalendarSharedReadState(
    val settings: DeviceSettings?,
    val ledger: CalendarSharedLedgerState = CalendarSharedLedgerState.Loading,
    val isLoading: Boolean,
    val isRefreshing: Boolean,
    val hasReadFailure: Boolean,
)
