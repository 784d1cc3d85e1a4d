/*
 * Holds the outcome of an appointment ledger inspection: either the built inspection or one
 * failure reason.
 */
package app.velvitix.core.data.transaction

internal sealed interface AppointmentLedgerInspectionResult {
    data class Success(val value: AppointmentLedgerInspection) : AppointmentLedgerInspectionResult
    data class Failed(val reason: AppointmentLedgerInspectionFailure) : AppointmentLedgerInspectionResult
}
