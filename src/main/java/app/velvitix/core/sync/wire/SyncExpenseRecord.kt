/*
 * Holds one expense as a sync wire record: amount in Long minor units, a currency code and an
 * optional void time.
 */
package app.velvitix.core.sync.wire

import java.time.Instant
import java.util.UUID

data class SyncExpenseRecord(
    override val id: UUID,
    val title: String,
    val amountMinor: Long,
    val currencyCode: String,
    val occurredAt: Instant,
    val note: String?,
    val replacesExpenseId: UUID?,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    val voidedAt: Instant?,
) : SyncWireRecord {
    /**
     * Computed on each access, so every expense reports EXPENSE without storing a type field.
     */
    override val entityType: SyncEntityType get() = SyncEntityType.EXPENSE
}
