/*
 * Carries a successful inspection's output: the client's entries, an id lookup, the appointment
 * balance, the active charge and the appointment's entry ids.
 */
package app.velvitix.core.domain.ledger

import app.velvitix.core.domain.model.ClientLedgerEntry
import java.util.UUID

data class AppointmentLedgerGraph(
    val clientEntries: List<ClientLedgerEntry>,
    val entriesById: Map<UUID, ClientLedgerEntry>,
    val sourceLocalBalanceMinor: Long,
    val activeAppointmentCharge: ClientLedgerTargetState?,
    val ledgerEntryIds: Set<UUID>,
)
