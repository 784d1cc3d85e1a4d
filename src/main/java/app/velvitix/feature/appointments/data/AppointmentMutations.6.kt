package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.feature.appointments.domain.AppointmentSchedulingPackageRules
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

// Private checks used when a series of appointments is saved: one confirms that each service
// line refers to a known service, and one confirms that the planned client package is valid.
class AppointmentMutations : AppointmentSchedulingMutator {
    private suspend fun validateSeriesLineReferences(
        scope: VelvitixWriteScope,
        submission: AppointmentSeriesSubmission,
    ): AppointmentMutationRejection? {
        val lines = submission.serviceLines
        // Two lines sharing an id reject the whole series before any service lookup runs.
        if (lines.map { it.id }.toSet().size != lines.size) {
            return AppointmentMutationRejection.InvalidAppointmentData
        }
        val originServiceIds = linkedSetOf<UUID>()
        lines.forEach { draft ->
            val serviceId = draft.serviceId
            // Because add() returns false for a repeated id, each distinct service is looked up
            // only once; lines without a serviceId are not checked.
            if (serviceId != null && originServiceIds.add(serviceId) && scope.findService(serviceId) == null) {
                return AppointmentMutationRejection.ServiceOriginNotFound(serviceId)
            }
        }
        return null
    }

    private suspend fun validateSeriesPackage(
        scope: VelvitixWriteScope,
        appointmentId: UUID,
        clientId: UUID,
        startsAt: Instant,
        plannedPackage: ClientPackage?,
        packageZoneId: ZoneId,
    ): AppointmentMutationRejection.PackageInvalid? {
        val item = plannedPackage ?: return null
        // A planned package without an id has no usages to check, so it passes.
        val packageId = item.id ?: return null
        val usages = scope.getActivePackageUsages(packageId)
        // Checked as a new usage: no existing usage, creation allowed, and no entitlement minutes
        // requested.
        val rejection = AppointmentSchedulingPackageRules.validate(
            appointmentId = appointmentId,
            clientId = clientId,
            appointmentStartsAt = startsAt,
            existingUsage = null,
            packageId = packageId,
            item = item,
            packageUsages = usages,
            requestedEntitlementMinutes = null,
            canCreate = true,
            now = scope.now,
            zoneId = packageZoneId,
        )
        return rejection?.let { AppointmentMutationRejection.PackageInvalid(it) }
    }
}
