/*
 * Models a client's prepaid package of units and guards its values when it is built. The init
 * block throws IllegalArgumentException for a bad title, unit counts or price. The companion
 * factories run the same unit and price checks first and return null instead of throwing.
 * createOrNull builds through fromPersistedOrNull and then also drops any package whose
 * start/expiry range fails the calendar-day check for the given zone, while fromPersistedOrNull
 * skips that range check. includesUsageDate tests a usage instant against the same inclusive day
 * range.
 */
package app.velvitix.core.domain.model

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.domain.time.DomainTime
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * updatedAt defaults to createdAt, so a new package counts as never modified.
 */
data class ClientPackage(
    val id: UUID,
    val clientId: UUID,
    val title: String,
    val totalUnits: Int,
    val priorUsedUnits: Int? = null,
    val referencePriceMinor: Long? = null,
    val purchasedAt: Instant? = null,
    val startsAt: Instant? = null,
    val expiresAt: Instant? = null,
    val status: ClientPackageStatus = ClientPackageStatus.ACTIVE,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
) {

    init {
        require(DomainText.isNormalizedRequired(title)) { "title must be normalized and non-empty" }
        require(DomainValueLimits.isValidPackageUnits(totalUnits)) { "totalUnits is outside the accepted range" }
        // priorUsedUnits is checked against totalUnits, so its accepted range depends on the
        // package size.
        require(DomainValueLimits.isValidPriorUsedUnits(priorUsedUnits, totalUnits)) {
            "priorUsedUnits is outside the accepted range"
        }
        require(DomainValueLimits.isValidOptionalPositivePrice(referencePriceMinor)) {
            "referencePriceMinor is outside the accepted range"
        }
    }

    /**
     * Both bounds may be null and are passed to DomainTime as they are; createOrNull uses this as
     * its final filter.
     */
    fun hasValidValidityRange(zoneId: ZoneId): Boolean =
        DomainTime.isValidInclusiveCalendarDayRange(startsAt, expiresAt, zoneId)

    fun includesUsageDate(usedAt: Instant, zoneId: ZoneId): Boolean {
        // The usage instant is mapped to its package day in the caller's zone; if no day can be
        // derived, the date counts as outside the package.
        val canonicalUsedAt = DomainTime.canonicalPackageDayOrNull(usedAt, zoneId)
            ?: return false
        // Once the instant is canonical, the comparison runs in the fixed package-day zone rather
        // than the caller's zone, so both sides use the same calendar.
        return DomainTime.isWithinInclusiveCalendarDayRange(
            instant = canonicalUsedAt,
            startsAt = startsAt,
            expiresAt = expiresAt,
            zoneId = DomainTime.PACKAGE_DAY_ZONE,
        )
    }

    companion object {
        fun createOrNull(
            id: UUID,
            clientId: UUID,
            title: String,
            totalUnits: Int,
            zoneId: ZoneId,
            priorUsedUnits: Int? = null,
            referencePriceMinor: Long? = null,
            purchasedAt: Instant? = null,
            startsAt: Instant? = null,
            expiresAt: Instant? = null,
            status: ClientPackageStatus = ClientPackageStatus.ACTIVE,
            createdAt: Instant,
            updatedAt: Instant = createdAt,
        ): ClientPackage? =
            fromPersistedOrNull(
                id = id,
                clientId = clientId,
                title = title,
                totalUnits = totalUnits,
                priorUsedUnits = priorUsedUnits,
                referencePriceMinor = referencePriceMinor,
                purchasedAt = purchasedAt,
                startsAt = startsAt,
                expiresAt = expiresAt,
                status = status,
                createdAt = createdAt,
                updatedAt = updatedAt,
            )
                ?.takeIf { it.hasValidValidityRange(zoneId) }

        /**
         * Returns null at the first failed check, so for bad units or price the caller gets null
         * rather than the exception thrown by require in init. It does not check the validity
         * range, unlike createOrNull.
         */
        internal fun fromPersistedOrNull(
            id: UUID,
            clientId: UUID,
            title: String,
            totalUnits: Int,
            priorUsedUnits: Int? = null,
            referencePriceMinor: Long? = null,
            purchasedAt: Instant? = null,
            startsAt: Instant? = null,
            expiresAt: Instant? = null,
            status: ClientPackageStatus = ClientPackageStatus.ACTIVE,
            createdAt: Instant,
            updatedAt: Instant = createdAt,
        ): ClientPackage? {
            // The constructor receives the title returned here, not the raw input.
            val normalizedTitle = DomainText.required(title) ?: return null
            if (!DomainValueLimits.isValidPackageUnits(totalUnits)) {
                return null
            }
            if (!DomainValueLimits.isValidPriorUsedUnits(priorUsedUnits, totalUnits)) {
                return null
            }
            if (!DomainValueLimits.isValidOptionalPositivePrice(referencePriceMinor)) {
                return null
            }
            return ClientPackage(
                id = id,
                clientId = clientId,
                title = normalizedTitle,
                totalUnits = totalUnits,
                priorUsedUnits = priorUsedUnits,
                referencePriceMinor = referencePriceMinor,
                purchasedAt = purchasedAt,
                startsAt = startsAt,
                expiresAt = expiresAt,
                status = status,
                createdAt = createdAt,
                updatedAt = updatedAt,
            )
        }
    }
}
