/*
 * Describes one client ledger entry as stored in a backup, as a kotlinx.serialization data class
 * of plain strings and numbers.
 */
package app.velvitix.core.backup.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The metadataJson property uses the key metadataJSON, and any property with a null default may be
 * absent from input when decoding.
 */
@Serializable
data class ClientLedgerEntryBackupDto(
    val id: String,
    val clientId: String,
    val kind: String,
    val balanceDeltaMinor: Long? = null,
    val currencyCode: String,
    val occurredAt: String,
    val title: String,
    val note: String? = null,
    val appointmentId: String? = null,
    val packageId: String? = null,
    val reversesEntryId: String? = null,
    @SerialName("metadataJSON") val metadataJson: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val voidedAt: String? = null
)
