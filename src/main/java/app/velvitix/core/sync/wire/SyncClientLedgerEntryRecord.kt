/*
 * Carries one client ledger entry as a flat sync wire record, with optional links to an
 * appointment, package or reversed entry and a fixed entity type.
 */
package app.velvitix.core.sync.wire

import app.velvitix.core.domain.model.ClientLedgerEntryKind
import java.time.Instant
import java.util.UUID

data class SyncClientLedgerEntryRecord(
    override val id: UUID,
    val clientId: UUID,
    val kind: ClientLedgerEntryKind,
    val balanceDeltaMinor: Long?,
    val currencyCode: String,
    val occurredAt: Instant,
    val title: String,
    val note: String?,
    val appointmentId: UUID?,
    val packageId: UUID?,
    val reversesEntryId: UUID?,
    val metadataJson: String?,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    val voidedAt: Instant?,
) : SyncWireRecord {
    /**
     * A getter rather than a constructor field, so equals, hashCode and copy ignore it.
     */
    override val entityType: SyncEntityType
        get() = SyncEntityType.CLIENT_LEDGER_ENTRY
}
