/*
 * Data for one client's accounting view: the request, the client, an optional ledger balance,
 * payment context choices, optional fixed-appointment context and entry detail, and ledger entries
 * indexed by id.
 */
package app.velvitix.feature.accounting.domain

import app.velvitix.core.domain.ledger.ClientLedgerBalance
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientLedgerEntry
import java.util.UUID

data class ClientAccountingProjection(
    val request: ClientAccountingRequest,
    val client: Client,
    val balance: ClientLedgerBalance?,
    val paymentContextOptions: List<PaymentContextOption>,
    val fixedAppointmentContext: FixedAppointmentPaymentContext? = null,
    val ledgerEntryDetail: LedgerEntryDetail?,
    val ledgerEntriesById: Map<UUID, ClientLedgerEntry>,
)
