/*
 * Holds one client ledger entry as immutable values, with its kind kept as a raw string.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

/**
 * The balance delta, the links to other records and voidedAt default to null, and currency
 * defaults to RUB.
 */
data class ClientLedgerEntryEntity(
    val id: UUID,
    val clientId: UUID,
    val kindRawValue: String,
    val balanceDeltaMinor: Long? = null,
    val currencyCode: String = "RUB",
    val occurredAt: Instant,
    val title: String,
    val note: String? = null,
    val appointmentId: UUID? = null,
    val packageId: UUID? = null,
    val reversesEntryId: UUID? = null,
    val metadataJson: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
    val voidedAt: Instant? = null
)
