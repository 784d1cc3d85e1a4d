package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.AccountingPeriod
import java.time.LocalDate
import java.util.UUID

/** Stable UI action callbacks for the accounting dashboard. */
data class AccountingDashboardCallbacks(
    val onSelectPeriod: (AccountingPeriod) -> Unit,
    val onSelectDate: (LocalDate) -> Unit,
    val onOpenPeriodPicker: () -> Unit,
    val onDismissPeriodPicker: () -> Unit,
    val onPreviousPeriod: () -> Unit,
    val onNextPeriod: () -> Unit,
    val onRetry: () -> Unit,
    val onAddPayment: (UUID) -> Unit,
    val onOpenLedgerEntry: (UUID) -> Unit,
    val onOpenExpense: (UUID) -> Unit,
    val onOpenOperations: () -> Unit = {},
    val onOpenPackages: () -> Unit = {},
    val onCreatePayment: () -> Unit = {},
    val onCreateExpense: () -> Unit = {},
    val onCreatePackage: () -> Unit = {},
)
