/*
 * Models the accounting operations screen as loading, ready, refreshing or failed, and
 * contentOrNull gives the content still available: none while loading, the fresh content when
 * ready, and the last content while refreshing or after a failure.
 */
package app.velvitix.feature.accounting.ui

sealed interface AccountingOperationsUiState {
    val contentOrNull: AccountingOperationsContent?

    data object Loading : AccountingOperationsUiState {
        override val contentOrNull: AccountingOperationsContent? = null
    }

    data class Ready(
        val content: AccountingOperationsContent,
    ) : AccountingOperationsUiState {
        override val contentOrNull: AccountingOperationsContent = content
    }

    data class Refreshing(
        val previous: AccountingOperationsContent,
    ) : AccountingOperationsUiState {
        override val contentOrNull: AccountingOperationsContent = previous
    }

    data class Failed(
        val failure: AccountingOperationsReadFailure,
        val previous: AccountingOperationsContent?,
    ) : AccountingOperationsUiState {
        override val contentOrNull: AccountingOperationsContent? = previous

        /**
         * True only when the failure kept earlier content.
         */
        val hasStaleContent: Boolean
            get() = previous != null
    }
}
