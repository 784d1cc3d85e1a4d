/*
 * Ties a payment to at most one thing: an appointment, a client package, or nothing.
 */
package app.velvitix.feature.accounting.domain

import java.util.UUID

sealed interface ClientLedgerPaymentContext {
    data class Appointment(val appointmentId: UUID) : ClientLedgerPaymentContext

    data class ClientPackage(val packageId: UUID) : ClientLedgerPaymentContext

    data object None : ClientLedgerPaymentContext
}
