/*
 * Lists the two reasons an appointment ledger inspection can fail.
 */
package app.velvitix.core.data.transaction

internal enum class AppointmentLedgerInspectionFailure {
    INCONSISTENT_HISTORY,
    ARITHMETIC_OVERFLOW,
}
