package app.velvitix.feature.today.ui

import app.velvitix.core.domain.ledger.ClientLedgerIndex

internal fun projectTodaySharedReads(
    state: TodayUiState,
    sharedReadState: TodaySharedReadState,
): TodayUiState {
    // The ledger is mapped to Unit, so the UI state keeps only its load status and never the
    // ledger itself.
    val sharedState = state.copy(
        packageSettings = sharedReadState.packageSettings.toUiState { it },
        areRegularAppointmentsEnabled = sharedReadState.areRegularAppointmentsEnabled,
        ledger = sharedReadState.ledger.toUiState { },
    )
    // With no ledger at all (still loading, or failed with no earlier value), the state is
    // returned without the billing projection.
    val ledger: ClientLedgerIndex = sharedReadState.ledger.getValueOrNull() ?: return sharedState
    return TodayBillingProjector.project(sharedState) { appointment ->
        ledger.appointmentPaymentSummary(appointment.id)
    }
}

/**
 * Refreshing and Failed fall back to the last known value, so stale data is still used instead of
 * null.
 */
private fun <T> TodaySharedValueState<T>.getValueOrNull(): T? = when (this) {
    TodaySharedValueState.Loading -> null
    is TodaySharedValueState.Ready -> value
    is TodaySharedValueState.Refreshing -> previous
    is TodaySharedValueState.Failed -> previous
}

/**
 * A failure with an earlier value still shows as Ready, flagged as stale. Only a failure with
 * nothing earlier becomes Failed.
 */
private fun <T, R> TodaySharedValueState<T>.toUiState(
    transform: (T) -> R,
): TodayDependencyUiState<R> = when (this) {
    TodaySharedValueState.Loading -> TodayDependencyUiState.Loading
    is TodaySharedValueState.Ready -> TodayDependencyUiState.Ready(
        value = transform(value),
        isRefreshing = false,
        hasRefreshFailure = false,
    )
    is TodaySharedValueState.Refreshing -> TodayDependencyUiState.Ready(
        value = transform(previous),
        isRefreshing = true,
        hasRefreshFailure = false,
    )
    is TodaySharedValueState.Failed -> previous
        ?.let { value ->
            TodayDependencyUiState.Ready(
                value = transform(value),
                isRefreshing = false,
                hasRefreshFailure = true,
            )
        }
        ?: TodayDependencyUiState.Failed
}
