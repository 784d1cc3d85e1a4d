/*
 * Supplies a static accounting dashboard presenter for previews. Every flow holds a fixed value
 * from creation, and every action does nothing, so the dashboard stays in Loading with the period
 * picker closed.
 */
package app.velvitix.app

import app.velvitix.feature.accounting.domain.AccountingPeriod
import app.velvitix.feature.accounting.ui.AccountingDashboardOverlay
import app.velvitix.feature.accounting.ui.AccountingDashboardPresenter
import app.velvitix.feature.accounting.ui.AccountingDashboardSelection
import app.velvitix.feature.accounting.ui.AccountingDashboardUiState
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewAccountingDashboardPresenter : AccountingDashboardPresenter {
    /**
     * The Loading state carries a monthly selection anchored on the same fixed date that the today
     * flow reports, so the selection and today agree.
     */
    override val accountingDashboardState: StateFlow<AccountingDashboardUiState> =
        MutableStateFlow(
            AccountingDashboardUiState.Loading(
                AccountingDashboardSelection(
                    period = AccountingPeriod.MONTH,
                    anchorDate = LocalDate.of(2026, 8, 2)
                )
            )
        )
    override val accountingDashboardOverlayState: StateFlow<AccountingDashboardOverlay> =
        MutableStateFlow(AccountingDashboardOverlay.NONE)
    override val accountingDashboardTodayState: StateFlow<LocalDate> =
        MutableStateFlow(LocalDate.of(2026, 8, 2))
    /**
     * Retry, period and date selection, navigation, picker and refresh calls all return Unit
     * without emitting, so no preview interaction changes what is shown.
     */
    override fun retryAccountingDashboard() = Unit
    override fun selectAccountingPeriod(period: AccountingPeriod) = Unit
    override fun selectAccountingDate(date: LocalDate) = Unit
    override fun showPreviousAccountingPeriod() = Unit
    override fun showNextAccountingPeriod() = Unit
    override fun openAccountingPeriodPicker() = Unit
    override fun dismissAccountingPeriodPicker() = Unit
    override fun refreshAccountingToday() = Unit
    override fun refreshAccountingPresentationContext(locale: Locale) = Unit
}
