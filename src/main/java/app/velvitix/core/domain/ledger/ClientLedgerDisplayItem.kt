/*
 * Groups a primary ledger entry, the entries it corrected and the entries correcting it into one
 * display row. Most properties use only the direct corrections, whose reversesEntryId equals the
 * primary's id. The first charge or payment reversal among those makes the row a cancellation,
 * which then drives the titles, kind title and icon. Every getter recomputes from the lists on
 * each access.
 */
package app.velvitix.core.domain.ledger

import app.velvitix.core.domain.CheckedArithmetic
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import java.time.Instant

data class ClientLedgerDisplayItem(
    val primaryEntry: ClientLedgerEntry,
    val correctedEntries: List<ClientLedgerEntry>,
    val correctionEntries: List<ClientLedgerEntry>,
    val displayDate: Instant
) {
    /**
     * Joins the primary id, then the corrected ids, then the correction ids, uppercased and
     * hyphen-separated, so reordering either list changes the key.
     */
    val stableKey: String
        get() = buildList {
            add(primaryEntry.id)
            correctedEntries.forEach { add(it.id) }
            correctionEntries.forEach { add(it.id) }
        }.joinToString(separator = "-") { id -> id.toString().uppercase() }

    val displayTitle: String
        get() = when {
            // A cancellation outranks amount adjustments; a primary of a correction or note kind
            // keeps its own title.
            directCancellationEntry != null -> when (primaryEntry.kind) {
                ClientLedgerEntryKind.PAYMENT -> "Оплата отменена"
                ClientLedgerEntryKind.APPOINTMENT_CHARGE -> "Счёт отменён"
                ClientLedgerEntryKind.PACKAGE_CHARGE -> "Счёт абонемента отменён"
                ClientLedgerEntryKind.MANUAL_ADJUSTMENT -> "Корректировка отменена"
                ClientLedgerEntryKind.APPOINTMENT_REOPENED,
                ClientLedgerEntryKind.PAYMENT_ADJUSTMENT,
                ClientLedgerEntryKind.CHARGE_ADJUSTMENT,
                ClientLedgerEntryKind.PAYMENT_REVERSAL,
                ClientLedgerEntryKind.CHARGE_REVERSAL,
                ClientLedgerEntryKind.MIGRATION_NOTE -> primaryEntry.ledgerDisplayTitle
            }
            hasAmountAdjustments -> primaryEntry.ledgerDisplayTitle
            // A payment that corrected other entries, with no direct reversal or adjustment, gets
            // the plain payment label.
            correctedEntries.isNotEmpty() && primaryEntry.kind == ClientLedgerEntryKind.PAYMENT ->
                "Оплата"
            else -> primaryEntry.ledgerDisplayTitle
        }

    /**
     * Shorter titles for list rows. Cancellations keep their cancellation
     * label; other kinds fall back to the display title.
     */
    val listTitle: String
        get() = when {
            // Unlike displayTitle, both charge kinds share one cancelled label, and uncancelled
            // payments and charges get a fixed short label even when adjusted.
            isDirectCancellation -> when (primaryEntry.kind) {
                ClientLedgerEntryKind.PAYMENT -> "Оплата отменена"
                ClientLedgerEntryKind.APPOINTMENT_CHARGE,
                ClientLedgerEntryKind.PACKAGE_CHARGE -> "Счёт отменён"
                ClientLedgerEntryKind.MANUAL_ADJUSTMENT -> "Корректировка отменена"
                else -> displayTitle
            }
            else -> when (primaryEntry.kind) {
                ClientLedgerEntryKind.PAYMENT -> "Оплата"
                ClientLedgerEntryKind.APPOINTMENT_CHARGE,
                ClientLedgerEntryKind.PACKAGE_CHARGE -> "Счёт"
                else -> displayTitle
            }
        }

    /**
     * Uses the cancelling entry's kind title, falling back to the primary's when there is no
     * cancellation or its title is null.
     */
    val kindTitle: String?
        get() = directCancellationEntry?.ledgerKindTitle ?: primaryEntry.ledgerKindTitle

    val note: String?
        get() = if (hasDirectCorrections) {
            // The first direct correction's note wins; without one, the primary's note is used.
            directCorrectionEntries.first().userFacingNote
                ?: primaryEntry.userFacingNote
        } else {
            primaryEntry.userFacingNote
        }

    val iconKind: ClientLedgerEntryKind
        get() = directCancellationEntry?.kind ?: primaryEntry.kind

    val hasCorrections: Boolean
        get() = correctedEntries.isNotEmpty() || correctionEntries.isNotEmpty()

    /**
     * A correction of a correction is left out here, though it still counts for hasCorrections and
     * stableKey.
     */
    val directCorrectionEntries: List<ClientLedgerEntry>
        get() = correctionEntries.filter { entry -> entry.reversesEntryId == primaryEntry.id }

    val hasDirectCorrections: Boolean
        get() = directCorrectionEntries.isNotEmpty()

    val hasPaymentAdjustments: Boolean
        get() = directCorrectionEntries.any { entry ->
            entry.kind == ClientLedgerEntryKind.PAYMENT_ADJUSTMENT
        }

    val hasChargeAdjustments: Boolean
        get() = directCorrectionEntries.any { entry ->
            entry.kind == ClientLedgerEntryKind.CHARGE_ADJUSTMENT
        }

    val hasAmountAdjustments: Boolean
        get() = hasPaymentAdjustments || hasChargeAdjustments

    val isDirectCancellation: Boolean
        get() = directCancellationEntry != null

    val displayAmountMinor: Long?
        get() {
            // Sum of the primary amount and the amounts of its direct corrections.
            val corrections = directCorrectionEntries
            // With no direct corrections, the primary's delta is returned as is, possibly null.
            if (corrections.isEmpty()) return primaryEntry.balanceDeltaMinor
            val amounts = buildList {
                // Null deltas are skipped; a primary of -5000 with a +2000 adjustment and a null
                // one sums -5000 and 2000 to -3000.
                primaryEntry.balanceDeltaMinor?.let { add(it) }
                corrections.forEach { correction ->
                    correction.balanceDeltaMinor?.let { add(it) }
                }
            }
            if (amounts.isEmpty()) return primaryEntry.balanceDeltaMinor
            return CheckedArithmetic.sumOrNull(amounts)
        }

    /**
     * Adjustments alone never make a row a cancellation; only the first reversal found counts.
     */
    private val directCancellationEntry: ClientLedgerEntry?
        get() = directCorrectionEntries
            .firstOrNull { entry ->
                entry.kind == ClientLedgerEntryKind.CHARGE_REVERSAL ||
                    entry.kind == ClientLedgerEntryKind.PAYMENT_REVERSAL
            }
}
