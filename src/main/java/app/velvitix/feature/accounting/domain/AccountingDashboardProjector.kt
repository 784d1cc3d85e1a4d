/*
 * Builds the accounting dashboard for one period window from a client ledger index, an expense
 * history index and a client list, returning either a success projection or a typed failure.
 * Ledger entries and expense items inside the window feed one shared money accumulator for income,
 * charges and expenses. Non-archived clients with negative balances feed its debt total and a
 * sorted debtor list. Any accumulator add that returns false, or a null negation, ends the build
 * with an overflow failure rather than a wrapped total. The caller's checkpoint runs at the start
 * and inside every loop and comparator, so a checkpoint that throws stops the build at any of
 * those points.
 */
package app.velvitix.feature.accounting.domain

import app.velvitix.core.domain.CheckedArithmetic
import app.velvitix.core.domain.expenses.ExpenseHistoryIndex
import app.velvitix.core.domain.expenses.ExpenseHistoryItem
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind

object AccountingDashboardProjector {
    /**
     * Cap on the recent operations list; with eight in-period operations, only the five newest are
     * kept.
     */
    private const val MaxRecentOperations = 5

    fun project(
        period: AccountingPeriodWindow,
        ledgerIndex: ClientLedgerIndex,
        expenseIndex: ExpenseHistoryIndex,
        clients: Iterable<Client>,
        completedAppointmentCount: Long,
        clientNameComparator: Comparator<String>,
        cancellationCheckpoint: () -> Unit = {},
    ): AccountingDashboardBuildResult {
        cancellationCheckpoint()
        // Checked before any scanning, so a negative count fails even when the ledger and client
        // list are empty.
        if (completedAppointmentCount < 0) {
            return AccountingDashboardBuildResult.Failure(
                AccountingDashboardBuildFailure.InvalidCompletedAppointmentCount(completedAppointmentCount),
            )
        }
        val accumulator = AccountingDashboardMoneyAccumulator()
        var paymentCount = 0
        // Voided entries inside the window are kept in periodEntries, so they still reach the
        // recent operations list while adding nothing to the totals.
        val periodEntries = ledgerIndex.entries
            .mapNotNull { entry ->
                cancellationCheckpoint()
                if (!period.interval.contains(entry.occurredAt)) {
                    return@mapNotNull null
                }
                if (entry.voidedAt == null) {
                    // Payment and charge kinds do not overlap, so each live entry adds to at most
                    // one of income or charges.
                    paymentContribution(entry)?.let { payment ->
                        if (!accumulator.addIncome(payment)) return arithmeticOverflow()
                        // paymentCount is an Int; reaching Int.MAX_VALUE is reported as overflow
                        // instead of wrapping to a negative count.
                        if (paymentCount == Int.MAX_VALUE) return arithmeticOverflow()
                        paymentCount++
                    }
                    chargeContribution(entry)?.let { charge ->
                        if (!accumulator.addCharge(charge)) return arithmeticOverflow()
                    }
                }
                entry
            }
        val periodExpenseItems = expenseIndex.items
            .mapNotNull { item ->
                cancellationCheckpoint()
                // Expenses are placed in the window by displayDate; voided ones stay in the list
                // for recent operations but add no expense.
                if (!period.interval.contains(item.displayDate)) {
                    return@mapNotNull null
                }
                if (!item.current.isVoided &&
                    !accumulator.addExpense(item.current.amountMinor)
                ) {
                    return arithmeticOverflow()
                }
                item
            }

        val debtClients = clients
            .mapNotNull { client ->
                cancellationCheckpoint()
                // Archived clients are skipped even if their balance is negative.
                if (client.isArchived) return@mapNotNull null
                // A missing balance for any non-archived client fails the whole build with that
                // client's id instead of skipping the client.
                val balance = ledgerIndex.balanceMinor(client.id)
                    ?: return AccountingDashboardBuildResult.Failure(
                        AccountingDashboardBuildFailure.UnavailableClientBalance(client.id),
                    )
                // Only a negative balance is debt; a balance of -2500 becomes a debt of 2500, and
                // a null from negateOrNull is reported as overflow.
                if (balance >= 0) return@mapNotNull null
                val debt = CheckedArithmetic.negateOrNull(balance)
                    ?: return arithmeticOverflow()
                if (!accumulator.addDebt(debt)) return arithmeticOverflow()
                AccountingDebtClient(client = client, debtMinor = debt)
            }
            .sortedWith { leftValue, rightValue ->
                cancellationCheckpoint()
                compareDebtClients(leftValue, rightValue, clientNameComparator)
            }
        // A null from the accumulator's final totals is also reported as overflow, after all three
        // scans have finished.
        val totals = accumulator.resultOrNull()
            ?: return arithmeticOverflow()

        return AccountingDashboardBuildResult.Success(
            AccountingDashboardProjection(
                period = period,
                incomeMinor = totals.incomeMinor,
                paymentOperationCount = paymentCount,
                chargeMinor = totals.chargeMinor,
                expenseMinor = totals.expenseMinor,
                netMinor = totals.netMinor,
                completedAppointmentCount = completedAppointmentCount,
                debtMinor = totals.debtMinor,
                debtClients = immutableList(debtClients),
                recentOperations = buildRecentOperations(
                    ledgerIndex = ledgerIndex,
                    periodEntries = periodEntries,
                    periodExpenseItems = periodExpenseItems,
                    cancellationCheckpoint = cancellationCheckpoint,
                ),
            ),
        )
    }

    private fun buildRecentOperations(
        ledgerIndex: ClientLedgerIndex,
        periodEntries: List<ClientLedgerEntry>,
        periodExpenseItems: List<ExpenseHistoryItem>,
        cancellationCheckpoint: () -> Unit,
    ): List<AccountingOperationItem> {
        val recentOperations = mutableListOf<AccountingOperationItem>()
        ledgerIndex.displayItems(
            sourceEntries = periodEntries,
            cancellationCheckpoint = cancellationCheckpoint,
        ).forEach { item ->
            cancellationCheckpoint()
            recentOperations += AccountingOperationItem.Ledger(item)
        }
        periodExpenseItems.forEach { expense ->
            cancellationCheckpoint()
            recentOperations += AccountingOperationItem.Expense(expense)
        }
        // Newest first; ties broken by stable id, descending.
        recentOperations.sortWith { leftValue, rightValue ->
            cancellationCheckpoint()
            rightValue.displayDate.compareTo(leftValue.displayDate)
                .takeIf { it != 0 }
                ?: rightValue.stableId.compareTo(leftValue.stableId)
        }
        // Keeps the first min(5, size) items after sorting, so an empty period yields an empty
        // list.
        return immutableList(
            recentOperations.subList(0, minOf(MaxRecentOperations, recentOperations.size)),
        )
    }

    // Largest debt first, then client name, creation time and id.
    private fun compareDebtClients(
        left: AccountingDebtClient,
        right: AccountingDebtClient,
        clientNameComparator: Comparator<String>,
    ): Int {
        // Arguments are swapped for descending debt, so debts of 3000 and 1200 put the 3000 client
        // first.
        val debtComparison = right.debtMinor.compareTo(left.debtMinor)
        if (debtComparison != 0) return debtComparison
        val nameComparison = clientNameComparator.compare(left.client.name, right.client.name)
        if (nameComparison != 0) return nameComparison
        val createdComparison = left.client.createdAt.compareTo(right.client.createdAt)
        if (createdComparison != 0) return createdComparison
        // Ids are compared by their string form, so this last tie-break is lexicographic on that
        // text.
        return left.client.id.toString().compareTo(right.client.id.toString())
    }

    /**
     * PAYMENT counts only positive deltas, while payment adjustments and reversals count any
     * nonzero delta, so a reversal of -1000 lowers income by 1000. A null delta contributes
     * nothing. Every kind is listed without an else, so a new enum kind will not compile until it
     * is placed here.
     */
    private fun paymentContribution(entry: ClientLedgerEntry): Long? {
        val delta = entry.balanceDeltaMinor ?: return null
        return when (entry.kind) {
            ClientLedgerEntryKind.PAYMENT -> delta.takeIf { it > 0 }
            ClientLedgerEntryKind.PAYMENT_ADJUSTMENT,
            ClientLedgerEntryKind.PAYMENT_REVERSAL,
            -> delta.takeIf { it != 0L }
            ClientLedgerEntryKind.APPOINTMENT_CHARGE,
            ClientLedgerEntryKind.PACKAGE_CHARGE,
            ClientLedgerEntryKind.MANUAL_ADJUSTMENT,
            ClientLedgerEntryKind.APPOINTMENT_REOPENED,
            ClientLedgerEntryKind.CHARGE_ADJUSTMENT,
            ClientLedgerEntryKind.CHARGE_REVERSAL,
            ClientLedgerEntryKind.MIGRATION_NOTE,
            -> null
        }
    }

    /**
     * Only negative deltas of the four charge kinds count, negated: an appointment charge of -4500
     * adds 4500 to charges, and a positive charge adjustment is ignored.
     */
    private fun chargeContribution(entry: ClientLedgerEntry): Long? {
        val delta = entry.balanceDeltaMinor ?: return null
        if (delta >= 0) return null
        return when (entry.kind) {
            ClientLedgerEntryKind.APPOINTMENT_CHARGE,
            ClientLedgerEntryKind.PACKAGE_CHARGE,
            ClientLedgerEntryKind.MANUAL_ADJUSTMENT,
            ClientLedgerEntryKind.CHARGE_ADJUSTMENT,
            -> CheckedArithmetic.negateOrNull(delta)
            ClientLedgerEntryKind.PAYMENT,
            ClientLedgerEntryKind.PAYMENT_ADJUSTMENT,
            ClientLedgerEntryKind.PAYMENT_REVERSAL,
            ClientLedgerEntryKind.APPOINTMENT_REOPENED,
            ClientLedgerEntryKind.CHARGE_REVERSAL,
            ClientLedgerEntryKind.MIGRATION_NOTE,
            -> null
        }
    }

    /**
     * Every overflow path returns this same failure, so callers cannot tell which sum overflowed.
     */
    private fun arithmeticOverflow(): AccountingDashboardBuildResult.Failure =
        AccountingDashboardBuildResult.Failure(AccountingDashboardBuildFailure.ArithmeticOverflow)
}
