/*
 * Sets the contract between the accounting dashboard screen and its state holder. Three StateFlows
 * expose today's date, the dashboard UI state and the open overlay. Every other member is a
 * command whose effect, if any, appears through those flows.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.AccountingPeriod
import kotlinx.coroutines.flow.StateFlow
import java.time.LocalDate
import java.util.Locale

interface AccountingDashboardPresenter {
    fun refreshAccountingPresentationContext(locale: Locale)

    fun refreshAccountingToday()

    val accountingDashboardTodayState: StateFlow<LocalDate>

    val accountingDashboardState: StateFlow<AccountingDashboardUiState>

    val accountingDashboardOverlayState: StateFlow<AccountingDashboardOverlay>

    fun selectAccountingPeriod(period: AccountingPeriod)

    fun selectAccountingDate(date: LocalDate)

    fun openAccountingPeriodPicker()

    fun showPreviousAccountingPeriod()

    fun showNextAccountingPeriod()

    fun dismissAccountingPeriodPicker()

    fun retryAccountingDashboard()
}
