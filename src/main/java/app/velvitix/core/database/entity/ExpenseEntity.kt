/*
 * Holds one expense as an immutable value with the amount as a whole Long and currency defaulting
 * to RUB.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

data class ExpenseEntity(
    val id: UUID,
    val title: String,
    val amountMinor: Long,
    val currencyCode: String = "RUB",
    val occurredAt: Instant,
    val note: String? = null,
    val replacesExpenseId: UUID? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
    val voidedAt: Instant? = null,
)
