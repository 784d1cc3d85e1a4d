/*
 * Requests either one ledger entry by id or a payment for a client, optionally tied to a fixed
 * appointment.
 */
package app.velvitix.feature.accounting.domain

import java.util.UUID

sealed interface ClientAccountingRequest {
    data class LedgerEntry(
        val entryId: UUID,
    ) : ClientAccountingRequest

    data class PaymentForClient(
        val clientId: UUID,
        val fixedAppointmentId: UUID? = null,
    ) : ClientAccountingRequest
}
