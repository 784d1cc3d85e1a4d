package app.velvitix.core.backup.validation

import app.velvitix.core.domain.model.ClientLedgerEntryKind
import java.time.ZoneId

/**
 * Null and any kind other than these four count as not being a linked correction.
 */
internal fun ClientLedgerEntryKind?.isLinkedCorrection(): Boolean =
    when (this) {
        ClientLedgerEntryKind.PAYMENT_ADJUSTMENT,
        ClientLedgerEntryKind.CHARGE_ADJUSTMENT,
        ClientLedgerEntryKind.PAYMENT_REVERSAL,
        ClientLedgerEntryKind.CHARGE_REVERSAL -> true

        else -> false
    }

/**
 * Payment adjustments and reversals may only target a PAYMENT. Charge reversals may also target a
 * MANUAL_ADJUSTMENT, but charge adjustments may not.
 */
internal fun ClientLedgerEntryKind?.isValidCorrectionTarget(
    target: ClientLedgerEntryKind?,
): Boolean =
    when (this) {
        ClientLedgerEntryKind.PAYMENT_ADJUSTMENT,
        ClientLedgerEntryKind.PAYMENT_REVERSAL -> target == ClientLedgerEntryKind.PAYMENT
        ClientLedgerEntryKind.CHARGE_ADJUSTMENT ->
            target == ClientLedgerEntryKind.APPOINTMENT_CHARGE ||
                target == ClientLedgerEntryKind.PACKAGE_CHARGE
        ClientLedgerEntryKind.CHARGE_REVERSAL ->
            target == ClientLedgerEntryKind.APPOINTMENT_CHARGE ||
                target == ClientLedgerEntryKind.PACKAGE_CHARGE ||
                target == ClientLedgerEntryKind.MANUAL_ADJUSTMENT
        else -> false
    }

/**
 * A missing amount always fails. Reversing an appointment or package charge needs a non-negative
 * amount, a manual adjustment needs a non-zero one, and any other target accepts any amount.
 */
internal fun hasValidChargeReversalAmount(amount: Long?, targetKind: ClientLedgerEntryKind?): Boolean =
    when {
        amount == null -> false
        targetKind == ClientLedgerEntryKind.APPOINTMENT_CHARGE ||
            targetKind == ClientLedgerEntryKind.PACKAGE_CHARGE -> amount >= 0L
        targetKind == ClientLedgerEntryKind.MANUAL_ADJUSTMENT -> amount != 0L
        else -> true
    }

internal fun isValidZoneId(value: String): Boolean = value in VALID_ZONE_IDS

/**
 * getAvailableZoneIds builds a fresh set on each call, so the ids are captured once and every
 * check becomes a set lookup.
 */
private val VALID_ZONE_IDS: Set<String> = ZoneId.getAvailableZoneIds()
