/*
 * Creates client ledger entries for payments, charges, manual adjustments and appointment-reopen
 * markers, and checks corrections against the history of the entry they target. Amounts are signed
 * minor units. Payments and increases are positive, and charges and decreases are negative. The
 * correction path has a fixed order. resolveTarget first folds a target and its direct corrections
 * into a ClientLedgerTargetState, which holds the effective amount and any active reversal.
 * amountAdjustmentEntry, reversalEntry and reversalAvailability then work only from that state, so
 * it must come from the current history. The plain factories return null on bad input. The
 * correction methods return a ClientLedgerWriteRuleResult carrying a specific failure reason.
 */
package app.velvitix.core.domain.ledger

import app.velvitix.core.domain.CheckedArithmetic
import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure.ARITHMETIC_OVERFLOW
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure.INCONSISTENT_HISTORY
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure.INVALID_AMOUNT
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure.NO_AMOUNT_CHANGE
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure.TARGET_ALREADY_REVERSED
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure.TARGET_KIND_UNSUPPORTED
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure.TARGET_NOT_REVERSIBLE
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure.TARGET_VOIDED
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.core.domain.model.ClientLedgerEntryKind.APPOINTMENT_CHARGE
import app.velvitix.core.domain.model.ClientLedgerEntryKind.CHARGE_ADJUSTMENT
import app.velvitix.core.domain.model.ClientLedgerEntryKind.CHARGE_REVERSAL
import app.velvitix.core.domain.model.ClientLedgerEntryKind.MANUAL_ADJUSTMENT
import app.velvitix.core.domain.model.ClientLedgerEntryKind.PACKAGE_CHARGE
import app.velvitix.core.domain.model.ClientLedgerEntryKind.PAYMENT
import app.velvitix.core.domain.model.ClientLedgerEntryKind.PAYMENT_ADJUSTMENT
import app.velvitix.core.domain.model.ClientLedgerEntryKind.PAYMENT_REVERSAL
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.time.DomainTime
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * Stateless rule set. Every method is a pure function of its arguments, so it can be called from
 * any thread.
 */
object ClientLedgerWriteRules {
    /**
     * Kinds that may be targeted by corrections. resolveTarget and reversalAvailability reject
     * every other kind with TARGET_KIND_UNSUPPORTED.
     */
    private val REVERSIBLE_TARGET_KINDS = setOf(
        ClientLedgerEntryKind.PAYMENT,
        ClientLedgerEntryKind.APPOINTMENT_CHARGE,
        ClientLedgerEntryKind.PACKAGE_CHARGE,
        ClientLedgerEntryKind.MANUAL_ADJUSTMENT
    )
    /**
     * Charge kinds, which reversalAvailability treats specially when their effective amount has
     * been adjusted down to zero.
     */
    private val CHARGE_TARGET_KINDS = setOf(
        ClientLedgerEntryKind.APPOINTMENT_CHARGE,
        ClientLedgerEntryKind.PACKAGE_CHARGE
    )

    /**
     * Builds a positive-delta PAYMENT entry, where updatedAt starts equal to createdAt. It returns
     * null when the amount is outside 1..10_000_000_000, when both an appointment and a package
     * are linked, or when createOrNull refuses the entry.
     */
    fun paymentEntryOrNull(
        id: UUID,
        clientId: UUID,
        amountMinor: Long,
        occurredAt: Instant,
        note: String?,
        appointmentId: UUID?,
        packageId: UUID?,
        createdAt: Instant
    ): ClientLedgerEntry? {
        // A payment may link to at most one of an appointment or a package. For example, amount 0
        // or 10_000_000_001 returns null before any entry is built.
        if (amountMinor !in 1L..10_000_000_000L || appointmentId != null && packageId != null) return null
        return ClientLedgerEntry.createOrNull(
            id = id,
            clientId = clientId,
            kind = ClientLedgerEntryKind.PAYMENT,
            balanceDeltaMinor = amountMinor,
            occurredAt = occurredAt,
            title = PAYMENT_TITLE,
            note = note,
            appointmentId = appointmentId,
            packageId = packageId,
            createdAt = createdAt,
            updatedAt = createdAt
        )
    }

    /**
     * Builds a MANUAL_ADJUSTMENT entry from an unsigned amount and a direction. The amount has the
     * same 1..10_000_000_000 bound as payments.
     */
    fun manualAdjustmentEntryOrNull(
        id: UUID,
        clientId: UUID,
        amountMinor: Long,
        direction: ClientLedgerAdjustmentDirection,
        occurredAt: Instant,
        note: String?,
        createdAt: Instant
    ): ClientLedgerEntry? {
        if (amountMinor !in 1L..10_000_000_000L) return null
        return ClientLedgerEntry.createOrNull(
            id = id,
            clientId = clientId,
            kind = ClientLedgerEntryKind.MANUAL_ADJUSTMENT,
            balanceDeltaMinor = when (direction) {
                // The direction sets the sign: INCREASE 1500 gives delta +1500, and DECREASE 1500
                // gives -1500.
                ClientLedgerAdjustmentDirection.INCREASE -> amountMinor
                ClientLedgerAdjustmentDirection.DECREASE -> -amountMinor
            },
            occurredAt = occurredAt,
            title = MANUAL_ADJUSTMENT_TITLE,
            note = note,
            createdAt = createdAt,
            updatedAt = createdAt
        )
    }

    /**
     * Builds the charge for an appointment, dated at the appointment start, with the service name
     * as note. A missing price or one outside 1..10_000_000_000 yields null.
     */
    fun appointmentChargeEntryOrNull(
        id: UUID,
        appointment: Appointment,
        createdAt: Instant
    ): ClientLedgerEntry? {
        // A free appointment with price 0 gets no charge entry, and price 2500 becomes delta
        // -2500.
        val price = appointment.priceMinor?.takeIf { it in 1L..10_000_000_000L } ?: return null
        return ClientLedgerEntry.createOrNull(
            id = id,
            clientId = appointment.clientId,
            kind = ClientLedgerEntryKind.APPOINTMENT_CHARGE,
            balanceDeltaMinor = -price,
            occurredAt = appointment.startsAt,
            title = APPOINTMENT_CHARGE_TITLE,
            note = appointment.serviceName,
            appointmentId = appointment.id,
            createdAt = createdAt,
            updatedAt = createdAt
        )
    }

    /**
     * Records a payment tied to an appointment by delegating to paymentEntryOrNull, so the same
     * amount bounds apply. Its occurredAt is the creation time rather than the appointment start.
     */
    fun appointmentPaymentEntryOrNull(
        id: UUID,
        appointment: Appointment,
        amountMinor: Long,
        createdAt: Instant
    ): ClientLedgerEntry? {
        return paymentEntryOrNull(
            id = id,
            clientId = appointment.clientId,
            amountMinor = amountMinor,
            occurredAt = createdAt,
            note = null,
            appointmentId = appointment.id,
            packageId = null,
            createdAt = createdAt
        )
    }

    /**
     * Builds the charge for a purchased package as a negative delta of its reference price. A
     * package without a reference price yields null.
     */
    fun packageChargeEntryOrNull(
        id: UUID,
        clientPackage: ClientPackage,
        createdAt: Instant,
        zoneId: ZoneId
    ): ClientLedgerEntry? {
        val price = clientPackage.referencePriceMinor ?: return null
        // When a purchase time exists, the entry is dated by localNoonOnPackageDayOrNull in the
        // given zone. If that returns null, the whole method returns null instead of falling back.
        // With no purchase time, the package's createdAt is used.
        val occurredAt = clientPackage.purchasedAt?.let {
            DomainTime.localNoonOnPackageDayOrNull(it, zoneId)
        } ?: if (clientPackage.purchasedAt != null) return null else clientPackage.createdAt
        return ClientLedgerEntry.createOrNull(
            id = id,
            clientId = clientPackage.clientId,
            kind = ClientLedgerEntryKind.PACKAGE_CHARGE,
            balanceDeltaMinor = -price,
            occurredAt = occurredAt,
            title = PACKAGE_CHARGE_TITLE,
            note = clientPackage.title,
            packageId = clientPackage.id,
            createdAt = createdAt,
            updatedAt = createdAt
        )
    }

    /**
     * Builds a marker entry with no balance delta that records an appointment returning to the
     * schedule. Because its delta is null, resolveTarget rejects it as a correction target.
     */
    fun appointmentReopenedEntryOrNull(
        id: UUID,
        appointment: Appointment,
        occurredAt: Instant,
        createdAt: Instant,
        metadataJson: String? = null
    ): ClientLedgerEntry? {
        return ClientLedgerEntry.createOrNull(
            id = id,
            clientId = appointment.clientId,
            kind = ClientLedgerEntryKind.APPOINTMENT_REOPENED,
            balanceDeltaMinor = null,
            occurredAt = occurredAt,
            title = APPOINTMENT_REOPENED_TITLE,
            appointmentId = appointment.id,
            metadataJson = metadataJson,
            createdAt = createdAt,
            updatedAt = createdAt
        )
    }

    /**
     * Reverses an appointment charge when the appointment is reopened. Only APPOINTMENT_CHARGE
     * targets linked to an appointment are accepted.
     */
    fun appointmentReopenReversalEntry(
        id: UUID,
        targetState: ClientLedgerTargetState,
        occurredAt: Instant,
        createdAt: Instant
    ): ClientLedgerWriteRuleResult<ClientLedgerEntry> {
        val target = targetState.target
        if (target.kind != ClientLedgerEntryKind.APPOINTMENT_CHARGE || target.appointmentId == null) {
            return failure(TARGET_KIND_UNSUPPORTED)
        }
        // allowZeroTerminalCharge is true here, so a charge already adjusted down to 0 is still
        // reversed (with delta 0) instead of failing with TARGET_NOT_REVERSIBLE.
        return reversalEntry(
            id = id,
            targetState = targetState,
            occurredAt = occurredAt,
            note = APPOINTMENT_REOPEN_REVERSAL_NOTE,
            createdAt = createdAt,
            allowZeroTerminalCharge = true
        )
    }

    /**
     * Replays a target's direct corrections to find its current effective amount and at most one
     * active reversal. Any mismatch in the history fails with INCONSISTENT_HISTORY.
     */
    fun resolveTarget(
        target: ClientLedgerEntry,
        directCorrections: List<ClientLedgerEntry>
    ): ClientLedgerWriteRuleResult<ClientLedgerTargetState> {
        // Voided targets are checked before the null-delta and kind checks, so a voided entry
        // always reports TARGET_VOIDED.
        if (target.voidedAt != null) return failure(TARGET_VOIDED)
        val base = target.balanceDeltaMinor ?: return failure(TARGET_KIND_UNSUPPORTED)
        if (target.kind !in REVERSIBLE_TARGET_KINDS) return failure(TARGET_KIND_UNSUPPORTED)
        val seenCorrectionIds = mutableSetOf<UUID>()
        val adjustments = mutableListOf<Long>()
        val reversals = mutableListOf<ClientLedgerEntry>()
        // Each correction must be unique by id, point at this target, and share its client,
        // appointment and package. Its kind must also be compatible with the target kind, so a
        // payment cannot carry a charge adjustment.
        directCorrections.forEach { correction ->
            if (!seenCorrectionIds.add(correction.id) ||
                correction.reversesEntryId != target.id ||
                correction.clientId != target.clientId ||
                correction.appointmentId != target.appointmentId ||
                correction.packageId != target.packageId ||
                !isCompatibleCorrectionFor(correction.kind, target.kind)
            ) {
                return failure(INCONSISTENT_HISTORY)
            }
            // Voided corrections do not count toward the effective amount. A voided
            // CHARGE_REVERSAL on a manual adjustment must still equal the negated original delta,
            // for example -1500 for base +1500.
            if (correction.voidedAt != null) {
                if (target.kind == ClientLedgerEntryKind.MANUAL_ADJUSTMENT &&
                    correction.kind == ClientLedgerEntryKind.CHARGE_REVERSAL &&
                    correction.balanceDeltaMinor != CheckedArithmetic.negateOrNull(base)
                ) {
                    return failure(INCONSISTENT_HISTORY)
                }
                return@forEach
            }
            when (correction.kind) {
                PAYMENT_ADJUSTMENT, CHARGE_ADJUSTMENT -> {
                    val delta = correction.balanceDeltaMinor ?: return failure(INCONSISTENT_HISTORY)
                    adjustments += delta
                }
                PAYMENT_REVERSAL, CHARGE_REVERSAL -> reversals += correction
                else -> return failure(INCONSISTENT_HISTORY)
            }
        }
        // Two active reversals of one target cannot both be valid, because the second would cancel
        // the amount twice.
        if (reversals.size > 1) return failure(INCONSISTENT_HISTORY)
        // Effective amount is the original delta plus every active adjustment.
        val effective = CheckedArithmetic.sumOrNull(listOf(base) + adjustments) ?: return failure(ARITHMETIC_OVERFLOW)
        if (!isValidEffectiveAmountFor(effective, target.kind)) return failure(INCONSISTENT_HISTORY)
        // An active reversal must cancel the effective amount exactly. For the example above its
        // delta must be -4300, not -5000.
        reversals.singleOrNull()?.let { reversal ->
            val expectedReversalDelta = CheckedArithmetic.negateOrNull(effective) ?: return failure(ARITHMETIC_OVERFLOW)
            if (reversal.balanceDeltaMinor != expectedReversalDelta) {
                return failure(INCONSISTENT_HISTORY)
            }
        }
        return ClientLedgerWriteRuleResult.Success(
            ClientLedgerTargetState(
                target = target,
                effectiveBalanceDeltaMinor = effective,
                activeReversal = reversals.singleOrNull()
            )
        )
    }

    /**
     * Builds an adjustment that moves the target's effective amount to a new absolute amount.
     * Reversed targets and manual adjustments cannot be adjusted.
     */
    fun amountAdjustmentEntry(
        id: UUID,
        targetState: ClientLedgerTargetState,
        correctedAmountMinor: Long,
        occurredAt: Instant,
        createdAt: Instant
    ): ClientLedgerWriteRuleResult<ClientLedgerEntry> {
        if (targetState.activeReversal != null) return failure(TARGET_ALREADY_REVERSED)
        val target = targetState.target
        val correctionKind: ClientLedgerEntryKind
        val absoluteTargetDelta: Long
        val title: String
        when (target.kind) {
            PAYMENT -> {
                // A payment can only be corrected to a positive amount. Charges below may be
                // corrected down to 0.
                if (correctedAmountMinor !in 1L..10_000_000_000L) return failure(INVALID_AMOUNT)
                correctionKind = PAYMENT_ADJUSTMENT
                absoluteTargetDelta = correctedAmountMinor
                title = PAYMENT_ADJUSTMENT_TITLE
            }
            APPOINTMENT_CHARGE, PACKAGE_CHARGE -> {
                if (correctedAmountMinor !in 0L..10_000_000_000L) return failure(INVALID_AMOUNT)
                correctionKind = CHARGE_ADJUSTMENT
                absoluteTargetDelta = -correctedAmountMinor
                title = CHARGE_ADJUSTMENT_TITLE
            }
            else -> return failure(TARGET_KIND_UNSUPPORTED)
        }

        // The correction carries only the difference. For a charge with effective -2500 corrected
        // to 2000, the delta is -2000 - (-2500) = +500.
        val delta = CheckedArithmetic.subtractOrNull(absoluteTargetDelta, targetState.effectiveBalanceDeltaMinor)
            ?: return failure(ARITHMETIC_OVERFLOW)
        // A correction that changes nothing is refused rather than written as a zero entry.
        if (delta == 0L) return failure(NO_AMOUNT_CHANGE)
        val correction = ClientLedgerEntry.createOrNull(
            id = id,
            clientId = target.clientId,
            kind = correctionKind,
            balanceDeltaMinor = delta,
            occurredAt = occurredAt,
            title = title,
            appointmentId = target.appointmentId,
            packageId = target.packageId,
            reversesEntryId = target.id,
            createdAt = createdAt,
            updatedAt = createdAt
        ) ?: return failure(INVALID_AMOUNT)
        return ClientLedgerWriteRuleResult.Success(correction)
    }

    /**
     * Builds the entry that cancels the target's effective amount, after reversalAvailability has
     * accepted it. The entry is linked to the target through reversesEntryId.
     */
    fun reversalEntry(
        id: UUID,
        targetState: ClientLedgerTargetState,
        occurredAt: Instant,
        note: String?,
        createdAt: Instant,
        allowZeroTerminalCharge: Boolean = false
    ): ClientLedgerWriteRuleResult<ClientLedgerEntry> {
        val availability = reversalAvailability(targetState, allowZeroTerminalCharge)
        if (availability is ClientLedgerWriteRuleResult.Failure) return availability
        val target = targetState.target
        // reversalAvailability has already returned ARITHMETIC_OVERFLOW when negation fails, so a
        // value is present here.
        val delta = checkNotNull(CheckedArithmetic.negateOrNull(targetState.effectiveBalanceDeltaMinor))
        // Manual adjustments are reversed with CHARGE_REVERSAL, which is the only correction kind
        // isCompatibleCorrectionFor allows for them.
        val kind = if (target.kind == PAYMENT) PAYMENT_REVERSAL else CHARGE_REVERSAL
        val entry = ClientLedgerEntry.createOrNull(
            id = id,
            clientId = target.clientId,
            kind = kind,
            balanceDeltaMinor = delta,
            occurredAt = occurredAt,
            title = getReversalTitle(target),
            note = note,
            appointmentId = target.appointmentId,
            packageId = target.packageId,
            reversesEntryId = target.id,
            createdAt = createdAt,
            updatedAt = createdAt
        ) ?: return failure(INCONSISTENT_HISTORY)
        return ClientLedgerWriteRuleResult.Success(entry)
    }

    /**
     * Decides whether a resolved target can be reversed now, without building an entry, so callers
     * can check it on its own.
     */
    fun reversalAvailability(
        targetState: ClientLedgerTargetState,
        allowZeroTerminalCharge: Boolean = false
    ): ClientLedgerWriteRuleResult<Unit> {
        if (targetState.activeReversal != null) return failure(TARGET_ALREADY_REVERSED)
        val target = targetState.target
        if (target.kind !in REVERSIBLE_TARGET_KINDS) return failure(TARGET_KIND_UNSUPPORTED)
        // A charge adjusted down to 0 has nothing to cancel, so it is refused unless the caller
        // opts in.
        if (target.kind in CHARGE_TARGET_KINDS && targetState.effectiveBalanceDeltaMinor == 0L && !allowZeroTerminalCharge) {
            return failure(TARGET_NOT_REVERSIBLE)
        }
        val delta = CheckedArithmetic.negateOrNull(targetState.effectiveBalanceDeltaMinor)
            ?: return failure(ARITHMETIC_OVERFLOW)
        // A payment's reversal must be negative. This means its effective amount must be positive;
        // for example, effective 4300 gives reversal -4300.
        if (target.kind == PAYMENT && delta >= 0L) return failure(TARGET_NOT_REVERSIBLE)
        if (target.kind == MANUAL_ADJUSTMENT && delta == 0L) return failure(TARGET_NOT_REVERSIBLE)
        return ClientLedgerWriteRuleResult.Success(Unit)
    }

    /**
     * Returns the client's balance after adding newContributionMinor to the sum of each entry's
     * balanceContributionMinor. It returns null if any entry belongs to another client or any step
     * overflows. With no entries, the result is just the new contribution.
     */
    fun prospectiveClientBalanceMinorOrNull(
        clientId: UUID,
        currentEntries: Iterable<ClientLedgerEntry>,
        newContributionMinor: Long
    ): Long? {
        var balance = 0L
        currentEntries.forEach { entry ->
            if (entry.clientId != clientId) return null
            balance = CheckedArithmetic.addOrNull(balance, entry.balanceContributionMinor) ?: return null
        }
        // A total of exactly Long.MIN_VALUE is treated like an overflow and yields null.
        return CheckedArithmetic.addOrNull(balance, newContributionMinor)?.takeUnless { it == Long.MIN_VALUE }
    }

    /**
     * Allowed effective amounts per kind. Payments stay in 1..10_000_000_000, and charges stay in
     * -10_000_000_000..0, so a charge may sit at zero. Manual adjustments must be nonzero and pass
     * DomainValueLimits.isValidMoneyMagnitude.
     */
    private fun isValidEffectiveAmountFor(
        effectiveAmountMinor: Long,
        targetKind: ClientLedgerEntryKind
    ): Boolean {
        return when (targetKind) {
            PAYMENT -> effectiveAmountMinor in 1L..10_000_000_000L
            APPOINTMENT_CHARGE, PACKAGE_CHARGE ->
                effectiveAmountMinor in -10_000_000_000L..0L
            MANUAL_ADJUSTMENT -> effectiveAmountMinor != 0L &&
                DomainValueLimits.isValidMoneyMagnitude(effectiveAmountMinor)
            else -> false
        }
    }

    /**
     * Maps each target kind to the correction kinds it accepts. Manual adjustments accept only
     * reversals, never amount adjustments.
     */
    private fun isCompatibleCorrectionFor(
        correctionKind: ClientLedgerEntryKind,
        targetKind: ClientLedgerEntryKind
    ): Boolean {
        return when (targetKind) {
            PAYMENT -> correctionKind == PAYMENT_ADJUSTMENT || correctionKind == PAYMENT_REVERSAL
            APPOINTMENT_CHARGE, PACKAGE_CHARGE -> correctionKind == CHARGE_ADJUSTMENT ||
                correctionKind == CHARGE_REVERSAL
            MANUAL_ADJUSTMENT -> correctionKind == CHARGE_REVERSAL
            else -> false
        }
    }

    // User-facing titles of ledger entries.
    private const val PAYMENT_TITLE = "Оплата"
    private const val MANUAL_ADJUSTMENT_TITLE = "Корректировка баланса"
    private const val APPOINTMENT_CHARGE_TITLE = "Начисление за запись"
    private const val PACKAGE_CHARGE_TITLE = "Начисление за абонемент"
    private const val PAYMENT_ADJUSTMENT_TITLE = "Корректировка оплаты"
    private const val CHARGE_ADJUSTMENT_TITLE = "Корректировка начисления"
    private const val PAYMENT_REVERSAL_TITLE = "Отмена оплаты"
    private const val APPOINTMENT_CHARGE_REVERSAL_TITLE = "Отмена начисления за запись"
    private const val PACKAGE_CHARGE_REVERSAL_TITLE = "Отмена начисления за абонемент"
    private const val GENERIC_CORRECTION_TITLE = "Корректировка"
    private const val APPOINTMENT_REOPENED_TITLE = "Запись вернули в расписание"
    private const val APPOINTMENT_REOPEN_REVERSAL_NOTE = "Запись вернули в расписание"

    /**
     * A reversed manual adjustment reuses the manual adjustment title rather than having a title
     * of its own.
     */
    private fun getReversalTitle(target: ClientLedgerEntry): String = when (target.kind) {
        PAYMENT -> PAYMENT_REVERSAL_TITLE
        APPOINTMENT_CHARGE -> APPOINTMENT_CHARGE_REVERSAL_TITLE
        PACKAGE_CHARGE -> PACKAGE_CHARGE_REVERSAL_TITLE
        MANUAL_ADJUSTMENT -> MANUAL_ADJUSTMENT_TITLE
        else -> GENERIC_CORRECTION_TITLE
    }

    /**
     * Wraps a reason so early returns can hand back a failure for any result type.
     */
    private fun failure(reason: ClientLedgerWriteRuleFailure) =
        ClientLedgerWriteRuleResult.Failure(reason)
}
