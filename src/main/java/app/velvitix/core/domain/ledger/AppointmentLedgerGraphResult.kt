/*
 * Holds an inspection outcome as either the built graph or one failure reason.
 */
package app.velvitix.core.domain.ledger

internal sealed interface AppointmentLedgerGraphResult {
    data class Success(val value: AppointmentLedgerGraph) : AppointmentLedgerGraphResult
    data class Failed(val reason: AppointmentLedgerGraphFailure) : AppointmentLedgerGraphResult
}
