/*
 * Decides whether an appointment's package choice is acceptable, returning the first failed check
 * as an error, or null when every check passes. A linked usage row puts validate on a strict path:
 * it re-checks the usage's own package, that package's status and validity date, whether the row
 * is consistent, and the balance left without that row. Without a linked row, it checks the
 * selected package's owner and validity, then its effective state from the usage index.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.CheckedArithmetic
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.packages.ClientPackageBalance
import app.velvitix.core.domain.packages.ClientPackageEffectiveState
import app.velvitix.core.domain.packages.ClientPackageUsageIndex
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

object AppointmentSchedulingPackageRules {

    /**
     * Returns null when the package selection for the appointment is valid, otherwise the first
     * failing check.
     */
    fun validate(
        appointmentId: UUID,
        clientId: UUID,
        startsAt: Instant,
        currentPlannedPackageId: UUID?,
        selectedPackageId: UUID?,
        clientPackage: ClientPackage?,
        packageUsages: List<PackageUsage>,
        linkedUsage: PackageUsage?,
        isCreate: Boolean,
        relativeTo: Instant,
        zoneId: ZoneId,
    ): AppointmentPackageValidationError? {
        val usage = linkedUsage
        if (usage != null) {
            // Keeping the current plan or picking the usage's own package passes; e.g. with plan A
            // and a usage on B, selecting C fails.
            if (
                selectedPackageId != currentPlannedPackageId &&
                selectedPackageId != usage.packageId
            ) {
                return AppointmentPackageValidationError.LINKED_USAGE_REQUIRES_SAME_PACKAGE
            }

            // The loaded package must be the one the usage points at, whatever was selected.
            val linkedPackage = clientPackage?.takeIf { it.id == usage.packageId }
                ?: return AppointmentPackageValidationError.NOT_FOUND
            if (linkedPackage.clientId != clientId) {
                return AppointmentPackageValidationError.DIFFERENT_CLIENT
            }
            if (linkedPackage.status != ClientPackageStatus.ACTIVE) {
                return AppointmentPackageValidationError.UNAVAILABLE
            }
            if (!linkedPackage.includesUsageDate(startsAt, zoneId)) {
                return AppointmentPackageValidationError.OUTSIDE_VALIDITY
            }

            // The row must belong to this appointment and package, appear as an equal row in the
            // list, and be the appointment's only row.
            val canonicalExactRow = usage.appointmentId == appointmentId &&
                usage.packageId == linkedPackage.id &&
                packageUsages.any { it == usage } &&
                packageUsages.none { it.appointmentId == appointmentId && it.id != usage.id }
            if (!canonicalExactRow) {
                return AppointmentPackageValidationError.INCONSISTENT_USAGE
            }

            // Sums the units of every other row, so the linked row is not counted against itself;
            // e.g. other rows of 2 and 3 units give 5. A null sum is reported as inconsistent.
            val unitsUsedByOtherAppointments = CheckedArithmetic.sumIntsOrNull(
                packageUsages
                    .asSequence()
                    .filterNot { it.id == usage.id }
                    .map(PackageUsage::units)
                    .asIterable(),
            ) ?: return AppointmentPackageValidationError.INCONSISTENT_USAGE
            val remaining = ClientPackageBalance.of(
                clientPackage = linkedPackage,
                usedUnits = unitsUsedByOtherAppointments,
            ).remainingUnits
            // Passes when the balance left by the other rows still covers this row's units.
            return if (remaining >= usage.units) {
                null
            } else {
                AppointmentPackageValidationError.INSUFFICIENT_UNITS
            }
        }

        // With no linked usage and no selection, there is nothing to check.
        if (selectedPackageId == null) return null
        val selected = clientPackage?.takeIf { it.id == selectedPackageId }
            ?: return AppointmentPackageValidationError.NOT_FOUND
        if (selected.clientId != clientId) {
            return AppointmentPackageValidationError.DIFFERENT_CLIENT
        }
        if (!selected.includesUsageDate(startsAt, zoneId)) {
            return AppointmentPackageValidationError.OUTSIDE_VALIDITY
        }
        if (!isCreate && selectedPackageId == currentPlannedPackageId) {
            // An unchanged persisted plan is accepted without checking its current state.
            return null
        }
        // A usage row for this appointment, when none was passed as linked, means the inputs
        // disagree.
        if (packageUsages.any { it.appointmentId == appointmentId }) {
            // This branch is only reachable for a new/newly selected package.
            return AppointmentPackageValidationError.INCONSISTENT_USAGE
        }

        // State is judged at relativeTo rather than startsAt, over all usages; a null state counts
        // as inconsistent.
        return when (
            ClientPackageUsageIndex.from(packageUsages).effectiveState(selected, relativeTo, zoneId)
        ) {
            ClientPackageEffectiveState.ACTIVE -> null
            ClientPackageEffectiveState.USED_UP -> AppointmentPackageValidationError.INSUFFICIENT_UNITS
            ClientPackageEffectiveState.EXPIRED,
            ClientPackageEffectiveState.CANCELLED,
            -> AppointmentPackageValidationError.UNAVAILABLE
            null -> AppointmentPackageValidationError.INCONSISTENT_USAGE
        }
    }
}
