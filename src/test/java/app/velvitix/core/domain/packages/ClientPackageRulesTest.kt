/*
 * Exercises the client package rules. ClientPackageUsageIndex derives the remaining-unit balance
 * and the effective state from usages, and the package checks usage dates against its validity in
 * the user's zone. ClientPackage.createOrNull guards package creation, and ClientPackageWriteRules
 * guards changing validity, changing prior used units and cancelling a sale. Every case starts
 * from one shared package: 10 units with 2 used before tracking, a month-long validity in Moscow
 * time, and a reference price of 800 000 kopecks.
 */
package app.velvitix.core.domain.packages

import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.domain.model.PackageUsage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

class ClientPackageRulesTest {
    /**
     * Moscow is a fixed UTC+3 zone, so the day-boundary instants used below are exact.
     */
    private val moscow = ZoneId.of("Europe/Moscow")
    private val now = Instant.parse("2025-03-01T10:00:00Z")
    /**
     * Midnight UTC of the given day, which is already 03:00 of that day in Moscow.
     */
    private fun day(value: String) = Instant.parse("${value}T00:00:00Z")

    private val clientPackage = ClientPackage.createOrNull(
        id = UUID.randomUUID(), clientId = UUID.randomUUID(), title = " Массаж ", totalUnits = 10, zoneId = moscow,
        priorUsedUnits = 2, referencePriceMinor = 800_000, startsAt = day("2025-03-01"), expiresAt = day("2025-03-31"),
        createdAt = now,
    )!!

    /**
     * A returned usage is a soft-deleted row with deletedAt set, and such a usage must not reduce
     * the balance.
     */
    private fun usage(units: Int, usedAt: Instant = day("2025-03-10"), returned: Boolean = false) = PackageUsage(
        id = UUID.randomUUID(), packageId = clientPackage.id, appointmentId = UUID.randomUUID(), units = units,
        usedAt = usedAt, createdAt = now, deletedAt = if (returned) now else null,
    )

    /**
     * Builds a fresh index for each call, so cases never share usage state.
     */
    private fun stateAt(usages: List<PackageUsage>, at: String, pack: ClientPackage = clientPackage) =
        ClientPackageUsageIndex.from(usages).effectiveState(pack, Instant.parse(at), moscow)

    @Test
    fun remainingUnitsAreTotalLessPriorAndActiveUsagesNeverBelowZero() {
        // Worked example: 10 total − 2 prior − 3 − 1 active = 4; the returned usage of 4 is
        // ignored.
        val index = ClientPackageUsageIndex.from(listOf(usage(3), usage(1), usage(4, returned = true)))
        assertEquals(4, index.balance(clientPackage)!!.remainingUnits)
        assertEquals(8, ClientPackageUsageIndex.from(emptyList()).balance(clientPackage)!!.remainingUnits)
        // 10 − 2 − 9 would be −1, which the balance clamps to 0.
        assertEquals(0, ClientPackageUsageIndex.from(listOf(usage(9))).balance(clientPackage)!!.remainingUnits)
    }

    @Test
    fun stateIsCancelledBeforeExpiredBeforeUsedUp() {
        val usedUp = listOf(usage(8))
        assertEquals(ClientPackageEffectiveState.ACTIVE, stateAt(emptyList(), "2025-03-15T12:00:00Z"))
        assertEquals(ClientPackageEffectiveState.USED_UP, stateAt(usedUp, "2025-03-15T12:00:00Z"))
        // After the expiry day, a package that is also used up reports EXPIRED, so expiry outranks
        // USED_UP.
        assertEquals(ClientPackageEffectiveState.EXPIRED, stateAt(usedUp, "2025-04-01T12:00:00Z"))
        val cancelled = clientPackage.copy(status = ClientPackageStatus.CANCELLED)
        // Cancellation outranks both expiry and being used up.
        assertEquals(ClientPackageEffectiveState.CANCELLED, stateAt(usedUp, "2025-04-01T12:00:00Z", cancelled))
    }

    @Test
    fun expiryDayStaysUsableUntilItEndsInTheUsersZone() {
        // 20:59 UTC is 23:59 in Moscow on the expiry day; 21:00 UTC is already the next day there.
        assertEquals(ClientPackageEffectiveState.ACTIVE, stateAt(emptyList(), "2025-03-31T20:59:00Z"))
        assertEquals(ClientPackageEffectiveState.EXPIRED, stateAt(emptyList(), "2025-03-31T21:00:00Z"))
        assertEquals(true, clientPackage.includesUsageDate(Instant.parse("2025-03-31T20:59:00Z"), moscow))
        // This instant is 23:59 on the day before the start day in Moscow, so it falls outside the
        // validity window.
        assertEquals(false, clientPackage.includesUsageDate(Instant.parse("2025-02-28T20:59:00Z"), moscow))
    }

    @Test
    fun packageWithValidityEndingBeforeItStartsIsNotCreated() {
        // An expiry day earlier than the start day makes creation return null instead of a
        // package.
        assertNull(
            ClientPackage.createOrNull(
                id = UUID.randomUUID(), clientId = UUID.randomUUID(), title = "Массаж", totalUnits = 10, zoneId = moscow,
                startsAt = day("2025-03-10"), expiresAt = day("2025-03-09"), createdAt = now,
            ),
        )
        // Prior used units above the total of 10 are also refused at creation.
        assertNull(
            ClientPackage.createOrNull(
                id = UUID.randomUUID(), clientId = UUID.randomUUID(), title = "Массаж", totalUnits = 10, zoneId = moscow,
                priorUsedUnits = 11, createdAt = now,
            ),
        )
    }

    @Test
    fun validityChangeMustKeepEveryUsageInside() {
        val usages = listOf(usage(1, usedAt = day("2025-03-10")))
        // Moving the start to the very day of the only usage keeps that usage inside; one day
        // later leaves it outside.
        assertNull(ClientPackageWriteRules.validateValidityChange(clientPackage, day("2025-03-10"), null, usages))
        assertEquals(
            ClientPackageValidityRuleFailure.USAGE_OUTSIDE_VALIDITY,
            ClientPackageWriteRules.validateValidityChange(clientPackage, day("2025-03-11"), null, usages),
        )
        // A start after the end is reported as INVALID_DATE_RANGE even when no usage could be left
        // out.
        assertEquals(
            ClientPackageValidityRuleFailure.INVALID_DATE_RANGE,
            ClientPackageWriteRules.validateValidityChange(clientPackage, day("2025-03-11"), day("2025-03-10"), emptyList()),
        )
    }

    @Test
    fun priorUsedUnitsChangeOnlyWithoutUsagesAndWithinTheTotal() {
        // Setting prior used units to the full total of 10 is allowed; 11 exceeds it.
        assertNull(ClientPackageWriteRules.validatePriorUsedUnitsChange(clientPackage, 10, emptyList()))
        assertEquals(
            ClientPackagePriorUsedUnitsRuleFailure.PACKAGE_HAS_USAGES,
            ClientPackageWriteRules.validatePriorUsedUnitsChange(clientPackage, 3, listOf(usage(1))),
        )
        assertEquals(
            ClientPackagePriorUsedUnitsRuleFailure.VALUE_OUT_OF_RANGE,
            ClientPackageWriteRules.validatePriorUsedUnitsChange(clientPackage, 11, emptyList()),
        )
        // A cancelled package refuses the change even when the value and the usages would pass.
        assertEquals(
            ClientPackagePriorUsedUnitsRuleFailure.PACKAGE_CANCELLED,
            ClientPackageWriteRules.validatePriorUsedUnitsChange(clientPackage.copy(status = ClientPackageStatus.CANCELLED), 3, emptyList()),
        )
    }

    @Test
    fun saleIsCancelledAgainstItsSingleChargeAndOnlyWhileUnused() {
        // The sale's charge is a PACKAGE_CHARGE ledger entry tied to the package id, debiting the
        // 800 000 reference price.
        val charge = ClientLedgerEntry(
            id = UUID.randomUUID(), clientId = clientPackage.clientId, kind = ClientLedgerEntryKind.PACKAGE_CHARGE,
            balanceDeltaMinor = -800_000, occurredAt = now, title = "Начисление", packageId = clientPackage.id, createdAt = now,
        )
        // With no usages, the rule returns the charge itself, which is the entry a cancellation
        // acts on.
        assertEquals(
            ClientPackageWriteRuleResult.Success(charge),
            ClientPackageWriteRules.cancellationCharge(clientPackage, emptyList(), listOf(charge)),
        )
        assertEquals(
            ClientPackageWriteRuleResult.Failed(ClientPackageSaleCancellationRuleFailure.PACKAGE_HAS_USAGES),
            ClientPackageWriteRules.cancellationCharge(clientPackage, listOf(usage(1)), listOf(charge)),
        )
        // A voided charge no longer counts, so the sale is treated as having no charge at all.
        assertEquals(
            ClientPackageWriteRuleResult.Failed(ClientPackageSaleCancellationRuleFailure.PACKAGE_CHARGE_MISSING),
            ClientPackageWriteRules.cancellationCharge(clientPackage, emptyList(), listOf(charge.copy(voidedAt = now))),
        )
    }
}
