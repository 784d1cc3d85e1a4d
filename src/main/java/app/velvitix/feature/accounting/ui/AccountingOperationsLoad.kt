/*
 * Load steps emitted by the operations pipeline before they are reduced into UI state. Failed can
 * carry content projected from the same read, so data stays visible.
 */
package app.velvitix.feature.accounting.ui

internal sealed interface AccountingOperationsLoad {
    data object Loading : AccountingOperationsLoad

    data class Ready(
        val content: AccountingOperationsContent,
    ) : AccountingOperationsLoad

    data class Refreshing(
        val previous: AccountingOperationsContent,
    ) : AccountingOperationsLoad

    data class Failed(
        val failure: AccountingOperationsReadFailure,
        val projectedPrevious: AccountingOperationsContent?,
        val cause: Throwable? = null,
    ) : AccountingOperationsLoad
}
