/*
 * Models the dashboard's loading states: waiting for a window, refreshing while the previous
 * content stays visible, showing content, or failed. A failure may carry earlier content and a
 * cause. Refreshing and Ready take their selection and window from the content's own projection
 * period, so these always match what is shown.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.AccountingPeriodWindow

internal sealed interface AccountingDashboardLoad {
    val selection: AccountingDashboardSelection

    /**
     * Only Failed can hold a null window.
     */
    val window: AccountingPeriodWindow?

    data class Loading(
        override val selection: AccountingDashboardSelection,
        override val window: AccountingPeriodWindow,
    ) : AccountingDashboardLoad

    data class Refreshing(
        val previous: AccountingDashboardContent,
    ) : AccountingDashboardLoad {
        /**
         * This is recomputed from the shown content, so a refresh reports the period being
         * displayed.
         */
        override val selection = previous.projection.period.toSelection()
        override val window: AccountingPeriodWindow = previous.projection.period
    }

    data class Ready(
        val content: AccountingDashboardContent,
    ) : AccountingDashboardLoad {
        override val selection = content.projection.period.toSelection()
        override val window: AccountingPeriodWindow = content.projection.period
    }

    /**
     * projectedPrevious is content that can still be shown alongside the failure, and it may be
     * absent.
     */
    data class Failed(
        override val selection: AccountingDashboardSelection,
        override val window: AccountingPeriodWindow?,
        val failure: AccountingDashboardReadFailure,
        val projectedPrevious: AccountingDashboardContent?,
        val cause: Throwable? = null,
    ) : AccountingDashboardLoad
}
