/*
 * Records how many units an appointment used from a package, with a non-null deletedAt marking the
 * usage as returned instead of removing it. The init block throws when units fail
 * DomainValueLimits or when note is not normalized. createOrNull normalizes note first and returns
 * null only when units are invalid.
 */
package app.velvitix.core.domain.model

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.DomainValueLimits
import java.time.Instant
import java.util.UUID

data class PackageUsage(
    val id: UUID,
    val packageId: UUID,
    val appointmentId: UUID,
    val units: Int = 1,
    val usedAt: Instant,
    val note: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
    val deletedAt: Instant? = null,
) {
    init {
        require(DomainValueLimits.isValidPackageUnits(units)) {
            "units is outside the accepted range"
        }
        require(DomainText.isNormalizedOptional(note)) { "note must be normalized" }
    }

    val isReturned: Boolean get() = deletedAt != null
    /**
     * Stamps the same instant into both updatedAt and deletedAt, so isReturned becomes true;
     * calling it again on a usage that was already returned overwrites the earlier deletedAt.
     */
    fun returnedAt(updatedAt: Instant): PackageUsage = copy(updatedAt = updatedAt, deletedAt = updatedAt)

    companion object {
        fun createOrNull(
            id: UUID,
            packageId: UUID,
            appointmentId: UUID,
            units: Int = 1,
            usedAt: Instant,
            note: String? = null,
            createdAt: Instant,
            updatedAt: Instant = createdAt,
            deletedAt: Instant? = null,
        ): PackageUsage? {
            if (!DomainValueLimits.isValidPackageUnits(units)) return null
            return PackageUsage(
                id = id,
                packageId = packageId,
                appointmentId = appointmentId,
                units = units,
                usedAt = usedAt,
                note = DomainText.optional(note),
                createdAt = createdAt,
                updatedAt = updatedAt,
                deletedAt = deletedAt,
            )
        }
    }
}
