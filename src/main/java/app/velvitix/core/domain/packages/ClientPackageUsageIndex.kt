/*
 * Sums the units of non-returned usages for each package id, then answers balance and
 * effective-state queries from those sums. A package whose sum came back null keeps null, so its
 * balance and any state past the cancellation check are null instead of a count. effectiveState
 * checks cancellation, then expiry, then remaining units.
 */
package app.velvitix.core.domain.packages

import app.velvitix.core.domain.CheckedArithmetic
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.time.DomainTime
import java.time.Instant
import java.time.ZoneId
import java.util.Collections
import java.util.LinkedHashMap
import java.util.UUID

class ClientPackageUsageIndex private constructor(
    private val usedUnitsByPackageId: Map<UUID, Int?>,
) {
    /**
     * A package with no usages in the index counts as 0 used, but a package stored with a null sum
     * yields a null balance.
     */
    fun balance(clientPackage: ClientPackage): ClientPackageBalance? = if (usedUnitsByPackageId.containsKey(clientPackage.id)) {
        usedUnitsByPackageId[clientPackage.id]
    } else {
        0
    }?.let { used -> ClientPackageBalance.of(clientPackage, used) }

    fun effectiveState(
        clientPackage: ClientPackage,
        relativeTo: Instant,
        zoneId: ZoneId,
    ): ClientPackageEffectiveState? = when {
        clientPackage.status == ClientPackageStatus.CANCELLED -> ClientPackageEffectiveState.CANCELLED
        // A null expiry result makes the whole state null. Cancellation is checked first, so a
        // cancelled package still reports CANCELLED.
        isExpired(clientPackage.expiresAt, relativeTo, zoneId) ?: return null ->
            ClientPackageEffectiveState.EXPIRED
        (balance(clientPackage)?.remainingUnits ?: return null) <= 0 ->
            ClientPackageEffectiveState.USED_UP
        else -> ClientPackageEffectiveState.ACTIVE
    }

    companion object {
        /**
         * The checkpoint runs before each usage and once more after the index is built.
         */
        fun from(
            usages: Iterable<PackageUsage>,
            cancellationCheckpoint: () -> Unit = {},
        ): ClientPackageUsageIndex {
            val usedUnits = linkedMapOf<UUID, Int?>()
            usages.forEach { usage ->
                cancellationCheckpoint()
                if (usage.isReturned) return@forEach
                val previous = usedUnits[usage.packageId]
                // Once a package's sum is null it stays null, so later usages cannot turn it back
                // into a number.
                if (usedUnits.containsKey(usage.packageId) && previous == null) return@forEach
                usedUnits[usage.packageId] =
                    CheckedArithmetic.sumIntsOrNull(listOf(previous ?: 0, usage.units))
            }
            // The sums are copied into a fresh LinkedHashMap, which keeps first-seen order, and
            // wrapped read-only.
            return ClientPackageUsageIndex(Collections.unmodifiableMap(LinkedHashMap(usedUnits))).also {
                cancellationCheckpoint()
            }
        }

        private fun isExpired(
            expiresAt: Instant?,
            relativeTo: Instant,
            zoneId: ZoneId,
        ): Boolean? {
            if (expiresAt == null) return false
            // Today is taken in the caller's zone, but the expiry day uses the fixed package-day
            // zone. If either day cannot be computed, the result is null.
            val currentDay = DomainTime.canonicalPackageDayOrNull(relativeTo, zoneId) ?: return null
            val expireDay = DomainTime.canonicalPackageDayOrNull(expiresAt, DomainTime.PACKAGE_DAY_ZONE)
                ?: return null
            // The stored expiry is an inclusive calendar day; it stays usable until the next day starts.
            return currentDay.isAfter(expireDay)
        }
    }
}
