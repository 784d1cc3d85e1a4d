/*
 * Turns accounting read failures into two outputs: a ReadFailurePresentation for the screen and a
 * one-line key=value text for logs. Dashboard and operations failures each branch on their own
 * cases. Shared cases are unwrapped into ledger or expense failures, and those map down to the
 * same databaseRead, invalidStoredData and supportOnly factories. Every when here is an expression
 * with no else branch, so the compiler has checked it covers every case, and adding a case to any
 * of these failure types stops this file from compiling until it is mapped.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.R
import app.velvitix.core.common.logging.logDescription
import app.velvitix.core.data.mapper.logDescription
import app.velvitix.core.data.repository.ClientLedgerIndexFailure
import app.velvitix.core.data.repository.ExpenseHistoryFailure
import app.velvitix.core.presentation.failure.ReadFailureKind
import app.velvitix.core.presentation.failure.ReadFailurePresentation
import app.velvitix.feature.accounting.domain.AccountingDashboardBuildFailure

/**
 * Period failures get their own kind and title and message resources. Stored-data and database
 * failures reuse the common factories. Each projection reason becomes a support-only presentation
 * whose kind and title name that reason.
 */
internal fun AccountingDashboardReadFailure.presentation(): ReadFailurePresentation =
    when (this) {
        is AccountingDashboardReadFailure.Period ->
            ReadFailurePresentation(
                kind = ReadFailureKind.PERIOD,
                titleRes = R.string.read_failure_period_title,
                messageRes = R.string.read_failure_period_message,
            )

        is AccountingDashboardReadFailure.InvalidStoredData ->
            ReadFailurePresentation.invalidStoredData(error)

        // Matched without is, so DatabaseRead is a single object compared by equality and carries
        // no data.
        AccountingDashboardReadFailure.DatabaseRead ->
            ReadFailurePresentation.databaseRead()

        is AccountingDashboardReadFailure.Shared ->
            reason.presentation()

        is AccountingDashboardReadFailure.Projection ->
            when (reason) {
                is AccountingDashboardBuildFailure.InvalidCompletedAppointmentCount ->
                    ReadFailurePresentation.supportOnly(
                        ReadFailureKind.APPOINTMENT_COUNT,
                        R.string.read_failure_appointment_count_title,
                    )

                AccountingDashboardBuildFailure.ArithmeticOverflow ->
                    ReadFailurePresentation.supportOnly(
                        ReadFailureKind.ARITHMETIC_OVERFLOW,
                        R.string.read_failure_overflow_title,
                    )

                is AccountingDashboardBuildFailure.UnavailableClientBalance ->
                    ReadFailurePresentation.supportOnly(
                        ReadFailureKind.CLIENT_BALANCE,
                        R.string.read_failure_client_balance_title,
                    )
            }
    }

/**
 * Operations reads have no Period or Projection cases, so only the database, stored-data and
 * shared ledger or expense branches apply here.
 */
internal fun AccountingOperationsReadFailure.presentation(): ReadFailurePresentation =
    when (this) {
        is AccountingOperationsReadFailure.InvalidStoredData ->
            ReadFailurePresentation.invalidStoredData(error)

        AccountingOperationsReadFailure.DatabaseRead ->
            ReadFailurePresentation.databaseRead()

        is AccountingOperationsReadFailure.Shared ->
            reason.presentation()
    }

/**
 * Passes the wrapped ledger or expense failure to its own overload, so both paths end in the same
 * presentation factories.
 */
private fun AccountingDashboardSharedReadFailure.presentation(): ReadFailurePresentation =
    when (this) {
        is AccountingDashboardSharedReadFailure.Ledger ->
            reason.presentation()

        is AccountingDashboardSharedReadFailure.Expense ->
            reason.presentation()
    }

private fun ClientLedgerIndexFailure.presentation(): ReadFailurePresentation =
    when (this) {
        ClientLedgerIndexFailure.DatabaseRead ->
            ReadFailurePresentation.databaseRead()

        is ClientLedgerIndexFailure.InvalidStoredData ->
            ReadFailurePresentation.invalidStoredData(error)
    }

/**
 * Invalid history is the only expense case that has no common factory; it is shown as support-only
 * with the expense-history kind.
 */
private fun ExpenseHistoryFailure.presentation(): ReadFailurePresentation =
    when (this) {
        ExpenseHistoryFailure.DatabaseRead ->
            ReadFailurePresentation.databaseRead()

        is ExpenseHistoryFailure.InvalidStoredData ->
            ReadFailurePresentation.invalidStoredData(error)

        is ExpenseHistoryFailure.InvalidHistory ->
            ReadFailurePresentation.supportOnly(
                ReadFailureKind.EXPENSE_HISTORY,
                R.string.read_failure_expense_history_title,
            )
    }

/**
 * The cause is used only for DatabaseRead, because that case holds no data of its own. Projection
 * logs just the name of the reason's case, not its fields.
 */
internal fun AccountingDashboardReadFailure.logDescription(cause: Throwable?): String =
    when (this) {
        is AccountingDashboardReadFailure.Period ->
            "kind=Period reason=${reason.name}"

        is AccountingDashboardReadFailure.InvalidStoredData ->
            "kind=InvalidStoredData ${error.logDescription()}"

        AccountingDashboardReadFailure.DatabaseRead ->
            "kind=DatabaseRead ${cause.logDescription()}"

        is AccountingDashboardReadFailure.Shared ->
            reason.logDescription()

        is AccountingDashboardReadFailure.Projection ->
            "kind=Projection reason=${
                when (reason) {
                    is AccountingDashboardBuildFailure.InvalidCompletedAppointmentCount ->
                        "InvalidCompletedAppointmentCount"

                    AccountingDashboardBuildFailure.ArithmeticOverflow ->
                        "ArithmeticOverflow"

                    is AccountingDashboardBuildFailure.UnavailableClientBalance ->
                        "UnavailableClientBalance"
                }
            }"
    }

/**
 * For the three cases the two screens share, this gives the same text as the dashboard version, so
 * both screens log them identically.
 */
internal fun AccountingOperationsReadFailure.logDescription(cause: Throwable?): String =
    when (this) {
        AccountingOperationsReadFailure.DatabaseRead ->
            "kind=DatabaseRead ${cause.logDescription()}"

        is AccountingOperationsReadFailure.InvalidStoredData ->
            "kind=InvalidStoredData ${error.logDescription()}"

        is AccountingOperationsReadFailure.Shared ->
            reason.logDescription()
    }

/**
 * Prefixes the nested failure with its path; for example, a ledger database failure logs as
 * kind=Shared.Ledger.DatabaseRead. No cause is passed in, so shared database failures log no
 * throwable.
 */
private fun AccountingDashboardSharedReadFailure.logDescription(): String =
    when (this) {
        is AccountingDashboardSharedReadFailure.Ledger ->
            "kind=Shared.Ledger.${reason.ledgerLogDescription()}"

        is AccountingDashboardSharedReadFailure.Expense ->
            "kind=Shared.Expense.${reason.expenseLogDescription()}"
    }

private fun ClientLedgerIndexFailure.ledgerLogDescription(): String =
    when (this) {
        ClientLedgerIndexFailure.DatabaseRead -> "DatabaseRead"
        is ClientLedgerIndexFailure.InvalidStoredData -> "InvalidStoredData ${error.logDescription()}"
    }

/**
 * InvalidHistory logs only the class name of its reason, so the reason's field values stay out of
 * the log; simpleName gives null for an anonymous class.
 */
private fun ExpenseHistoryFailure.expenseLogDescription(): String =
    when (this) {
        ExpenseHistoryFailure.DatabaseRead -> "DatabaseRead"
        is ExpenseHistoryFailure.InvalidStoredData -> "InvalidStoredData ${error.logDescription()}"
        is ExpenseHistoryFailure.InvalidHistory ->
            "InvalidHistory reason=${reason::class.simpleName}"
    }
