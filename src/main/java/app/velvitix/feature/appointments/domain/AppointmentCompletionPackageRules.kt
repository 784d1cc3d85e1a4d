/*
 * Decides whether completing an appointment may write off one unit from a client package,
 * returning either a write-off plan or the first failure found. validateWriteOff first checks the
 * appointment's planned package through validateCandidate. It checks a different selected package
 * only when the planned one passes and no usage is linked. validateCandidate runs ordered checks
 * on ownership, status, validity dates, usage consistency and remaining units, and that order
 * decides which failure is reported when several apply. No state is kept between calls.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.CheckedArithmetic
import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.packages.ClientPackageBalance
import app.velvitix.core.domain.time.DomainTime
import java.time.ZoneId
import java.util.UUID

/** Pure package validation for appointment completion. */
object AppointmentCompletionPackageRules {
    fun validateWriteOff(
        appointment: Appointment,
        selectedPackageId: UUID,
        plannedPackage: ClientPackage?,
        plannedPackageUsages: List<PackageUsage>,
        selectedPackage: ClientPackage?,
        selectedPackageUsages: List<PackageUsage>,
        linkedUsage: PackageUsage?,
        zoneId: ZoneId,
    ): AppointmentCompletionRuleResult<
        AppointmentCompletionPackageWriteOffPlan,
        AppointmentCompletionPackageFailure
        > {
        // A planned package is required even when another package is selected, because the planned
        // one is always validated first.
        val plannedId = appointment.plannedPackageId
            ?: return rejected(
                AppointmentCompletionPackageFailure.PLANNED_PACKAGE_REQUIRED
            )
        val plannedResult = validateCandidate(
            appointment = appointment,
            packageId = plannedId,
            clientPackage = plannedPackage,
            packageUsages = plannedPackageUsages,
            linkedUsage = linkedUsage,
            zoneId = zoneId,
        )
        if (plannedResult is AppointmentCompletionRuleResult.Rejected) {
            return plannedResult
        }
        // When the selection matches the plan, the planned result is the answer, and
        // selectedPackage and selectedPackageUsages are not looked at.
        if (selectedPackageId == plannedId) {
            return plannedResult
        }
        // A linked usage that passed the planned check belongs to the planned package, so
        // switching to another package while one exists is rejected.
        if (linkedUsage != null) {
            return rejected(
                AppointmentCompletionPackageFailure.LINKED_USAGE_DIFFERENT_PACKAGE
            )
        }
        // No linked usage is passed here, so any existing usage of the selected package for this
        // appointment makes it fail as an inconsistent scope.
        return validateCandidate(
            appointment = appointment,
            packageId = selectedPackageId,
            clientPackage = selectedPackage,
            packageUsages = selectedPackageUsages,
            linkedUsage = null,
            zoneId = zoneId,
        )
    }

    private fun validateCandidate(
        appointment: Appointment,
        packageId: UUID,
        clientPackage: ClientPackage?,
        packageUsages: List<PackageUsage>,
        linkedUsage: PackageUsage?,
        zoneId: ZoneId,
    ): AppointmentCompletionRuleResult<
        AppointmentCompletionPackageWriteOffPlan,
        AppointmentCompletionPackageFailure
        > {
        // A package whose id differs from packageId is treated as not found.
        val pkg = clientPackage?.takeIf { it.id == packageId }
            ?: return rejected(AppointmentCompletionPackageFailure.PACKAGE_NOT_FOUND)
        if (pkg.clientId != appointment.clientId) {
            return rejected(AppointmentCompletionPackageFailure.DIFFERENT_CLIENT)
        }
        if (pkg.status != ClientPackageStatus.ACTIVE) {
            return rejected(AppointmentCompletionPackageFailure.PACKAGE_UNAVAILABLE)
        }
        // The validity range must be well formed before the appointment start is tested against it
        // in the given zone.
        if (!pkg.hasValidValidityRange(zoneId)) {
            return rejected(AppointmentCompletionPackageFailure.INVALID_VALIDITY_RANGE)
        }
        if (!pkg.includesUsageDate(appointment.startsAt, zoneId)) {
            return rejected(AppointmentCompletionPackageFailure.OUTSIDE_VALIDITY)
        }
        // The list must hold only this package's unreturned usages with distinct ids, and a
        // returned usage is rejected rather than skipped.
        if (packageUsages.any { it.packageId != packageId || it.isReturned }) {
            return rejected(AppointmentCompletionPackageFailure.INCONSISTENT_USAGE_SCOPE)
        }
        if (packageUsages.map { it.id }.toSet().size != packageUsages.size) {
            return rejected(AppointmentCompletionPackageFailure.INCONSISTENT_USAGE_SCOPE)
        }
        val appointmentUsages = packageUsages.filter { it.appointmentId == appointment.id }
        if (appointmentUsages.size > 1) {
            return rejected(
                AppointmentCompletionPackageFailure.MULTIPLE_APPOINTMENT_USAGES
            )
        }
        // Each usage must point to a different appointment, which also catches two usages for the
        // same other appointment.
        if (packageUsages.map { it.appointmentId }.toSet()
                .size != packageUsages.size
        ) {
            return rejected(AppointmentCompletionPackageFailure.INCONSISTENT_USAGE_SCOPE)
        }
        // An existing usage for this appointment is reused instead of writing off a new unit only
        // when it is the linked usage. It must be one unit on this package and appointment, dated
        // on the appointment's canonical package day, and listed exactly once.
        val reusableUsage = if (linkedUsage != null || appointmentUsages.isNotEmpty()) {
            if (linkedUsage == null) {
                return rejected(AppointmentCompletionPackageFailure.INCONSISTENT_USAGE_SCOPE)
            }
            if (linkedUsage.packageId != packageId) {
                return rejected(AppointmentCompletionPackageFailure.LINKED_USAGE_DIFFERENT_PACKAGE)
            }
            if (linkedUsage.appointmentId != appointment.id || linkedUsage.units != 1 ||
                linkedUsage.usedAt !=
                DomainTime.canonicalPackageDayOrNull(appointment.startsAt, zoneId)
            ) {
                return rejected(AppointmentCompletionPackageFailure.LINKED_USAGE_NOT_REUSABLE)
            }
            // A linked usage missing from the list, or not equal to the listed usage for this
            // appointment, is rejected.
            if (appointmentUsages.singleOrNull() != linkedUsage) {
                return rejected(AppointmentCompletionPackageFailure.INCONSISTENT_USAGE_SCOPE)
            }
            if (packageUsages.singleOrNull { it.id == linkedUsage.id } !=
                linkedUsage
            ) {
                return rejected(AppointmentCompletionPackageFailure.INCONSISTENT_USAGE_SCOPE)
            }
            linkedUsage
        } else {
            null
        }
        // The reused usage's unit is left out of the used total because this appointment already
        // holds it; for example, usages of 1, 2 and a reused 1 give 3 used units.
        val countedUsages = reusableUsage?.let { reused -> packageUsages.filterNot { it.id == reused.id } } ?: packageUsages
        // A null sum is reported as overflow, and this check runs before the per-usage unit
        // limits.
        val rawUsedUnits = CheckedArithmetic.sumIntsOrNull(countedUsages.map { it.units })
            ?: return rejected(AppointmentCompletionPackageFailure.ARITHMETIC_OVERFLOW)
        // Every usage's units, the reused one included, must be within the domain limits, even
        // though the reused one is not summed.
        if (packageUsages.any { !DomainValueLimits.isValidPackageUnits(it.units) }) {
            return rejected(AppointmentCompletionPackageFailure.INCONSISTENT_USAGE_SCOPE)
        }
        val remaining = ClientPackageBalance.of(pkg, rawUsedUnits).remainingUnits
        // The write-off takes one unit, so at least one must remain after the counted usages.
        if (remaining < 1) {
            return rejected(AppointmentCompletionPackageFailure.INSUFFICIENT_UNITS)
        }
        // remainingUnitsBeforeWriteOff counts the reused usage's unit as still available.
        return AppointmentCompletionRuleResult.Success(
            AppointmentCompletionPackageWriteOffPlan(
                reusableUsage = reusableUsage,
                remainingUnitsBeforeWriteOff = remaining,
            )
        )
    }
}
