/*
 * Holds one expense record for backup serialization, with the amount as a Long and timestamps as
 * strings.
 */
package app.velvitix.core.backup.dto

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so input without them still decodes; every other field must be
 * present.
 */
@Serializable
data class ExpenseBackupDto(
    val id: String,
    val title: String,
    val amountMinor: Long,
    val currencyCode: String,
    val occurredAt: String,
    val note: String? = null,
    val replacesExpenseId: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val voidedAt: String? = null
)
