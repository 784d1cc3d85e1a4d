/*
 * Bundles a payment to record: entry id, client, amount and time are required; note, context and
 * the eligibility flag default to null, None and false.
 */
package app.velvitix.feature.accounting.domain

import java.time.Instant
import java.util.UUID

data class RecordPaymentCommand(
    val entryId: UUID,
    val clientId: UUID,
    val amountMinor: Long,
    val occurredAt: Instant,
    val note: String? = null,
    val context: ClientLedgerPaymentContext = ClientLedgerPaymentContext.None,
    val requiresAppointmentEligibility: Boolean = false,
)
