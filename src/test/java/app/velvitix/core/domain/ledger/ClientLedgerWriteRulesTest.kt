/*
 * Checks the ClientLedgerWriteRules that build corrections. resolveTarget folds an entry with its
 * later corrections into a target state, and amountAdjustmentEntry and reversalEntry derive new
 * entries from that state's effective amount. The amount given to an adjustment is an unsigned
 * size, while entries carry signed deltas: positive for a payment and negative for a charge. Rule
 * failures come back as ClientLedgerWriteRuleResult.Failure with a reason rather than as
 * exceptions.
 */
package app.velvitix.core.domain.ledger

import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure.INCONSISTENT_HISTORY
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure.INVALID_AMOUNT
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure.NO_AMOUNT_CHANGE
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure.TARGET_ALREADY_REVERSED
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure.TARGET_NOT_REVERSIBLE
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure.TARGET_VOIDED
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.Instant
import java.util.UUID

class ClientLedgerWriteRulesTest {
    private val client = UUID.randomUUID()
    private val appointment = UUID.randomUUID()
    private val now = Instant.parse("2025-03-01T10:00:00Z")

    /**
     * Arguments are positional; the nulls leave optional fields empty, and !! makes an invalid
     * payment fail during set-up.
     */
    private val payment = ClientLedgerWriteRules.paymentEntryOrNull(
        UUID.randomUUID(), client, 5_000, now, null, null, null, now,
    )!!
    /**
     * The charge is built with the constructor, has a delta of -5 000 and is linked to one
     * appointment.
     */
    private val charge = ClientLedgerEntry(
        id = UUID.randomUUID(), clientId = client, kind = ClientLedgerEntryKind.APPOINTMENT_CHARGE,
        balanceDeltaMinor = -5_000, occurredAt = now, title = "Начисление", appointmentId = appointment, createdAt = now,
    )

    /**
     * Casts to Success, so a failed resolution throws here; tests that expect a failure call
     * resolveTarget directly.
     */
    private fun state(target: ClientLedgerEntry, vararg corrections: ClientLedgerEntry) =
        (ClientLedgerWriteRules.resolveTarget(target, corrections.toList()) as ClientLedgerWriteRuleResult.Success).value

    private fun <T> ClientLedgerWriteRuleResult<T>.value(): T = (this as ClientLedgerWriteRuleResult.Success).value

    /**
     * The amount is the new size of the target, and the resulting entry carries the signed
     * difference from the effective amount.
     */
    private fun adjust(target: ClientLedgerTargetState, amount: Long) =
        ClientLedgerWriteRules.amountAdjustmentEntry(UUID.randomUUID(), target, amount, now, now)

    private fun reverse(target: ClientLedgerTargetState, allowZero: Boolean = false) =
        ClientLedgerWriteRules.reversalEntry(UUID.randomUUID(), target, now, null, now, allowZero)

    @Test
    fun adjustmentCarriesTheDifferenceFromTheEffectiveAmount() {
        // Taking the payment from 5 000 to 3 000 gives a delta of -2 000; taking the charge from
        // -5 000 to -3 000 gives +2 000.
        assertEquals(-2_000L, adjust(state(payment), 3_000).value().balanceDeltaMinor)
        val chargeCorrection = adjust(state(charge), 3_000).value()
        assertEquals(2_000L, chargeCorrection.balanceDeltaMinor)
        // A later correction starts from the already corrected amount.
        assertEquals(-1_000L, adjust(state(charge, chargeCorrection), 4_000).value().balanceDeltaMinor)
    }

    @Test
    fun adjustmentRefusesUnchangedOrOutOfRangeAmounts() {
        // Asking for the amount already in effect is refused, and a zero payment or a negative
        // size is out of range; a charge may be set to zero, as the zero case below shows.
        assertEquals(ClientLedgerWriteRuleResult.Failure(NO_AMOUNT_CHANGE), adjust(state(payment), 5_000))
        assertEquals(ClientLedgerWriteRuleResult.Failure(INVALID_AMOUNT), adjust(state(payment), 0))
        assertEquals(ClientLedgerWriteRuleResult.Failure(INVALID_AMOUNT), adjust(state(charge), -1))
    }

    @Test
    fun reversalCancelsTheEffectiveAmountOnce() {
        // The payment is first corrected from 5 000 to 3 000, so the reversal must cancel 3 000,
        // not the original 5 000.
        val correction = adjust(state(payment), 3_000).value()
        val reversal = reverse(state(payment, correction)).value()
        assertEquals(-3_000L, reversal.balanceDeltaMinor)
        assertEquals(ClientLedgerEntryKind.PAYMENT_REVERSAL, reversal.kind)
        // Once a reversal is among the corrections, the target cannot be reversed again.
        assertEquals(
            ClientLedgerWriteRuleResult.Failure(TARGET_ALREADY_REVERSED),
            reverse(state(payment, correction, reversal)),
        )
    }

    @Test
    fun chargeCorrectedToZeroIsReversedOnlyWhenTheAppointmentIsReopened() {
        // With an effective amount of zero there is nothing to cancel, so the reversal is refused
        // unless allowZero is set, and then it carries a zero delta.
        val toZero = adjust(state(charge), 0).value()
        assertEquals(ClientLedgerWriteRuleResult.Failure(TARGET_NOT_REVERSIBLE), reverse(state(charge, toZero)))
        assertEquals(0L, reverse(state(charge, toZero), allowZero = true).value().balanceDeltaMinor)
    }

    @Test
    fun historyThatDoesNotAddUpIsRefused() {
        val voided = payment.copy(voidedAt = now)
        // A voided entry cannot be a target at all.
        assertEquals(ClientLedgerWriteRuleResult.Failure(TARGET_VOIDED), ClientLedgerWriteRules.resolveTarget(voided, emptyList()))
        // A reversal changed to -1 000 no longer cancels the 5 000 payment, so the history does
        // not add up.
        val partialReversal = reverse(state(payment)).value().copy(balanceDeltaMinor = -1_000)
        assertEquals(
            ClientLedgerWriteRuleResult.Failure(INCONSISTENT_HISTORY),
            ClientLedgerWriteRules.resolveTarget(payment, listOf(partialReversal)),
        )
        // A correction that names another client is refused even though its amounts fit.
        val foreign = adjust(state(payment), 3_000).value().copy(clientId = UUID.randomUUID())
        assertEquals(
            ClientLedgerWriteRuleResult.Failure(INCONSISTENT_HISTORY),
            ClientLedgerWriteRules.resolveTarget(payment, listOf(foreign)),
        )
    }

    @Test
    fun prospectiveBalanceAddsTheNewContributionToTheClientsOwnEntries() {
        val voidedPayment = payment.copy(id = UUID.randomUUID(), voidedAt = now)
        // The 5 000 payment and the 5 000 charge cancel, the voided copy is left out, and the new
        // -1 000 is added.
        assertEquals(
            -1_000L,
            ClientLedgerWriteRules.prospectiveClientBalanceMinorOrNull(client, listOf(payment, charge, voidedPayment), -1_000),
        )
        // For a client with no entry in the list, the result is null rather than the new
        // contribution alone.
        assertNull(
            ClientLedgerWriteRules.prospectiveClientBalanceMinorOrNull(UUID.randomUUID(), listOf(payment), 0),
        )
    }
}
