/*
 * Holds a client package draft and turns it into a normalized copy or null. normalizedOrNull runs
 * the scalar checks first, then maps each given date to a canonical package day for the caller's
 * zone, then checks the start and expiry days as a range. Any failed step yields null rather than
 * an exception.
 */
package app.velvitix.feature.packages.domain

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.domain.time.DomainTime
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

data class ClientPackageInput(
    val clientId: UUID,
    val title: String,
    val totalUnits: Int = DEFAULT_TOTAL_UNITS,
    val referencePriceMinor: Long? = null,
    val purchasedAt: Instant? = null,
    val startsAt: Instant? = null,
    val expiresAt: Instant? = null,
) {
    companion object {
        const val DEFAULT_TOTAL_UNITS: Int = 8
    }

    internal fun normalizedOrNull(zoneId: ZoneId): ClientPackageInput? {
        val normalized = normalizedScalarsOrNull()
            ?.withCanonicalDaysOrNull(zoneId)
            ?: return null
        // The range is checked on the canonical values and in DomainTime.PACKAGE_DAY_ZONE, not in
        // the caller's zoneId.
        if (
            !DomainTime.isValidInclusiveCalendarDayRange(
                normalized.startsAt,
                normalized.expiresAt,
                DomainTime.PACKAGE_DAY_ZONE,
            )
        ) return null
        return normalized
    }

    /**
     * A null from canonicalPackageDayOrNull returns null from this whole function, not just from
     * the let block, because let is inlined. Dates that were never given stay null.
     */
    private fun withCanonicalDaysOrNull(zoneId: ZoneId): ClientPackageInput? =
        copy(
            purchasedAt = purchasedAt?.let { DomainTime.canonicalPackageDayOrNull(it, zoneId) ?: return null },
            startsAt = startsAt?.let { DomainTime.canonicalPackageDayOrNull(it, zoneId) ?: return null },
            expiresAt = expiresAt?.let { DomainTime.canonicalPackageDayOrNull(it, zoneId) ?: return null },
        )

    internal fun normalizedScalarsOrNull(): ClientPackageInput? {
        val normalizedTitle = DomainText.required(title) ?: return null
        if (!DomainValueLimits.isValidPackageUnits(totalUnits)) return null
        if (!DomainValueLimits.isValidOptionalPositivePrice(referencePriceMinor)) return null
        return copy(
            title = normalizedTitle,
        )
    }
}
