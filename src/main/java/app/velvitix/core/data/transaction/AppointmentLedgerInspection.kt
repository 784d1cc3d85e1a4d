/*
 * Holds one appointment's ledger view: the client's entries, an id lookup of entries, a local
 * balance in minor units, and any active charge state.
 */
package app.velvitix.core.data.transaction

import app.velvitix.core.domain.ledger.ClientLedgerTargetState
import app.velvitix.core.domain.model.ClientLedgerEntry
import java.util.UUID

internal data class AppointmentLedgerInspection(
    val clientEntries: List<ClientLedgerEntry>,
    val entriesById: Map<UUID, ClientLedgerEntry>,
    val sourceLocalBalanceMinor: Long,
    val activeAppointmentCharge: ClientLedgerTargetState?,
)
