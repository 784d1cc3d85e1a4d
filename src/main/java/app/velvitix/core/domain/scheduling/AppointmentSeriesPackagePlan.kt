/*
 * Returns the current package id when that package covers the moved date in the given zone. It
 * returns null when there is no current id, when the package is missing from the map, or when the
 * date is not covered.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.model.ClientPackage

import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/** Keeps the current package only while it covers the new usage day. */
object AppointmentSeriesPackagePlan {
    fun plannedPackageIdOrNull(
        currentPackageId: UUID?,
        movedTo: Instant,
        packagesById: Map<UUID, ClientPackage>,
        zoneId: ZoneId,
    ): UUID? {
        val currentId = currentPackageId ?: return null
        val currentPackage = packagesById[currentId] ?: return null
        return currentId.takeIf { currentPackage.includesUsageDate(movedTo, zoneId) }
    }
}
