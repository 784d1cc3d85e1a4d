/*
 * Pairs a period with its anchor date; unlike the saved snapshot, it carries no overlay.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.AccountingPeriod
import java.time.LocalDate

data class AccountingDashboardSelection(
    val period: AccountingPeriod,
    val anchorDate: LocalDate,
)
