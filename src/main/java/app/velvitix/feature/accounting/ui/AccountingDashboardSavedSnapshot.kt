/*
 * Holds the persisted dashboard period, anchor date and overlay; the overlay defaults to NONE when
 * omitted.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.AccountingPeriod
import java.time.LocalDate

data class AccountingDashboardSavedSnapshot(
    val period: AccountingPeriod,
    val anchorDate: LocalDate,
    val overlay: AccountingDashboardOverlay = AccountingDashboardOverlay.NONE,
)
