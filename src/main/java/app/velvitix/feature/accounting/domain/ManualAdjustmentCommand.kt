/*
 * Carries a manual ledger adjustment: entry and client ids, an amount in minor units with a
 * separate direction, when it occurred, and an optional note.
 */
package app.velvitix.feature.accounting.domain

import app.velvitix.core.domain.ledger.ClientLedgerAdjustmentDirection
import java.time.Instant
import java.util.UUID

data class ManualAdjustmentCommand(
    val entryId: UUID,
    val clientId: UUID,
    val amountMinor: Long,
    val direction: ClientLedgerAdjustmentDirection,
    val occurredAt: Instant,
    val note: String? = null,
)
