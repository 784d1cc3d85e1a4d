/*
 * Wraps a backup ledger entry with a separately held kind and related ids, and derives whether the
 * entry is voided and whether its appointment and package links resolved.
 */
package app.velvitix.core.backup.validation

import app.velvitix.core.backup.dto.ClientLedgerEntryBackupDto
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import java.util.UUID

internal data class LedgerRecord(
    val id: UUID,
    val entry: ClientLedgerEntryBackupDto,
    val kind: ClientLedgerEntryKind?,
    val clientId: UUID?,
    val appointmentId: UUID?,
    val packageId: UUID?,
    val reversedEntryId: UUID?,
    val path: String,
) {
    /**
     * An entry counts as active only while it has no voidedAt value.
     */
    val isActive: Boolean get() = entry.voidedAt == null
    /**
     * False when the entry names an appointment or package but the matching field here is null,
     * e.g. entry.packageId set while packageId is null.
     */
    val hasValidContextRelationships: Boolean
        get() =
            (entry.appointmentId == null || appointmentId != null) &&
                (entry.packageId == null || packageId != null)
}
