/*
 * Builds ClientLedgerIndex from hand-made entry lists and checks what it derives: per-client
 * balances, the debt on an appointment or a package, and the grouping of a charge with its
 * reversal for display. Every entry comes from the entry helper, which advances a shared clock so
 * that later entries always have later times. The expected numbers are sums of the deltas that are
 * neither voided nor reversed.
 */
package app.velvitix.core.domain.ledger

import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.core.domain.model.ClientLedgerEntryKind.APPOINTMENT_CHARGE
import app.velvitix.core.domain.model.ClientLedgerEntryKind.CHARGE_REVERSAL
import app.velvitix.core.domain.model.ClientLedgerEntryKind.PACKAGE_CHARGE
import app.velvitix.core.domain.model.ClientLedgerEntryKind.PAYMENT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.util.UUID

class ClientLedgerIndexTest {
    private val client = UUID.randomUUID()
    private val otherClient = UUID.randomUUID()
    private val appointment = UUID.randomUUID()
    private val clientPackage = UUID.randomUUID()
    /**
     * var because entry moves it forward; each test gets a fresh instance and so starts from the
     * same time.
     */
    private var clock = Instant.parse("2025-03-01T10:00:00Z")

    private fun entry(
        kind: ClientLedgerEntryKind,
        delta: Long?,
        clientId: UUID = client,
        appointmentId: UUID? = null,
        packageId: UUID? = null,
        reverses: UUID? = null,
        voided: Boolean = false,
    ): ClientLedgerEntry {
        // A one-minute step per entry keeps occurredAt and createdAt strictly increasing in list
        // order.
        clock = clock.plusSeconds(60)
        // The constructor is used directly rather than createOrNull, and a voided entry is voided
        // at its own creation time.
        return ClientLedgerEntry(
            id = UUID.randomUUID(), clientId = clientId, kind = kind, balanceDeltaMinor = delta,
            occurredAt = clock, title = kind.name, appointmentId = appointmentId, packageId = packageId,
            reversesEntryId = reverses, createdAt = clock, voidedAt = if (voided) clock else null,
        )
    }

    @Test
    fun balanceSumsTheClientsActiveEntriesOnly() {
        val index = ClientLedgerIndex.from(
            listOf(
                entry(PAYMENT, 5_000),
                entry(APPOINTMENT_CHARGE, -3_000, appointmentId = appointment),
                entry(PAYMENT, 1_000, voided = true),
                entry(PAYMENT, 7_000, clientId = otherClient),
            ),
        )
        // 5 000 paid minus the 3 000 charge gives 2 000; the voided 1 000 payment and the other
        // client's 7 000 are left out.
        assertEquals(2_000L, index.balanceMinor(client))
        assertEquals(7_000L, index.balanceMinor(otherClient))
        // A client with no entries has a balance of zero, not null.
        assertEquals(0L, index.balanceMinor(UUID.randomUUID()))
    }

    @Test
    fun appointmentAndPackageDebtsComeFromTheirLinkedEntries() {
        val index = ClientLedgerIndex.from(
            listOf(
                entry(APPOINTMENT_CHARGE, -3_000, appointmentId = appointment),
                entry(PAYMENT, 1_000, appointmentId = appointment),
                entry(PACKAGE_CHARGE, -8_000, packageId = clientPackage),
                entry(PAYMENT, 8_000, packageId = clientPackage),
            ),
        )
        val summary = index.appointmentPaymentSummary(appointment)!!
        // The 3 000 charge less the 1 000 payment linked to the appointment leaves 2 000
        // outstanding.
        assertEquals(2_000L, summary.outstandingAmountMinor)
        assertEquals(false, summary.isFullyPaid)
        // The 8 000 package charge is met by an 8 000 payment, so nothing is owed.
        assertEquals(0L, index.packageOutstandingAmountMinor(clientPackage))
    }

    @Test
    fun reversedChargeStopsCountingAndIsShownWithItsReversal() {
        val charge = entry(APPOINTMENT_CHARGE, -3_000, appointmentId = appointment)
        val reversal = entry(CHARGE_REVERSAL, 3_000, appointmentId = appointment, reverses = charge.id)
        val index = ClientLedgerIndex.from(listOf(charge, reversal))

        // The charge and its reversal cancel, and the reversed charge no longer counts as the
        // appointment's active charge.
        assertEquals(0L, index.balanceMinor(client))
        assertEquals(null, index.activeAppointmentChargeId(appointment))
        // The reversal is folded into its charge's display item instead of standing as an item of
        // its own, and looking it up by the reversal's id finds that same item.
        val items = index.displayItems(index.entriesForClient(client))
        assertEquals(1, items.size)
        assertEquals(charge, items.single().primaryEntry)
        assertEquals(listOf(reversal), items.single().correctionEntries)
        assertTrue(index.displayItem(reversal.id) == items.single())
    }

    @Test
    fun eachReversedChargeOfAnAppointmentShowsOnlyItsOwnReversal() {
        val first = entry(APPOINTMENT_CHARGE, -3_000, appointmentId = appointment)
        val firstReversal = entry(CHARGE_REVERSAL, 3_000, appointmentId = appointment, reverses = first.id)
        val second = entry(APPOINTMENT_CHARGE, -4_000, appointmentId = appointment)
        val secondReversal = entry(CHARGE_REVERSAL, 4_000, appointmentId = appointment, reverses = second.id)
        val index = ClientLedgerIndex.from(listOf(first, firstReversal, second, secondReversal))

        val items = index.displayItems(index.entriesForClient(client))
        // Reversals are matched by reversesEntryId, not by the shared appointment; the items are
        // compared as a set, so their order is not part of the check.
        assertEquals(setOf(first to listOf(firstReversal), second to listOf(secondReversal)), items.map { it.primaryEntry to it.correctionEntries }.toSet())
    }
}
