package app.velvitix.feature.accounting.ui

sealed interface AccountingDashboardSharedValueState<out T> {
    /**
     * Holds no value; Nothing with out T lets this one object serve every T.
     */
    data object Loading : AccountingDashboardSharedValueState<Nothing>
    data class Ready<T>(val value: T) : AccountingDashboardSharedValueState<T>
    data class Refreshing<T>(val previous: T) : AccountingDashboardSharedValueState<T>
    /**
     * A failure still carries the last loaded value, if one was ever loaded.
     */
    data class Failed<T>(
        val failure: AccountingDashboardSharedReadFailure,
        val previous: T?,
    ) : AccountingDashboardSharedValueState<T>
}
