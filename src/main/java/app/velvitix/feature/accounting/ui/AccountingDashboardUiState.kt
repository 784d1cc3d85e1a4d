/*
 * Models the accounting dashboard screen as Loading, Ready, Refreshing or Failed, and each state
 * gives contentOrNull so the screen can keep showing the last loaded content. Loading has none,
 * Ready and Refreshing always carry content, and Failed may carry the content from before the
 * failure.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.AccountingPeriodWindow

sealed interface AccountingDashboardUiState {
    val contentOrNull: AccountingDashboardContent?

    data class Loading(
        val selection: AccountingDashboardSelection,
    ) : AccountingDashboardUiState {
        override val contentOrNull: AccountingDashboardContent? = null
    }

    data class Ready(
        val content: AccountingDashboardContent,
    ) : AccountingDashboardUiState {
        override val contentOrNull: AccountingDashboardContent? = content
        /**
         * Read from the content's projection each time it is accessed, not stored separately.
         */
        val period: AccountingPeriodWindow get() = content.projection.period
    }

    data class Refreshing(
        val previous: AccountingDashboardContent,
    ) : AccountingDashboardUiState {
        override val contentOrNull: AccountingDashboardContent? = previous
    }

    data class Failed(
        val selection: AccountingDashboardSelection,
        val failure: AccountingDashboardReadFailure,
        val previous: AccountingDashboardContent?,
    ) : AccountingDashboardUiState {
        override val contentOrNull: AccountingDashboardContent? = previous
        /**
         * True only when the failure kept earlier content that can still be shown as stale.
         */
        val hasStaleContent: Boolean get() = previous != null
    }
}
