package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.ClientPackage
import java.util.UUID

// This file shows part of the class AppointmentMutations, the scheduling mutator. This part holds the
// helpers that check series members for package usage, look up client packages by id, and build the
// rejection decisions. The companion property EDITABLE_STATUSES is declared in another part.
class AppointmentMutations : AppointmentSchedulingMutator {
    // Rejects with the first series member that still has an active package usage, or null if none does.
    private suspend fun VelvitixWriteScope.assertNoPackageUsages(
        members: List<Appointment>
    ): AppointmentMutationRejection? = members.firstNotNullOfOrNull { appointment ->
        if (findActivePackageUsageForAppointment(appointment.id) != null) {
            // The search stops at this member, so later members are not queried.
            AppointmentMutationRejection.SeriesMemberHasPackageUsage(appointment.id)
        } else null
    }

    /**
     * Duplicate ids are looked up once, and ids with no package found are dropped, so callers must
     * expect keys to be missing from the map.
     */
    private suspend fun VelvitixWriteScope.clientPackagesById(
        packageIds: List<UUID>
    ): Map<UUID, ClientPackage> =
        packageIds.distinct().mapNotNull { findClientPackage(it) }.associateBy { it.id }

    /**
     * Series staging rejects through its own decision type; the single-appointment path below
     * rolls back the transaction with the same reason.
     */
    private fun invalidSeriesAppointment() = AppointmentSeriesStagingDecision.Rejected(
        AppointmentMutationRejection.InvalidAppointmentData
    )

    private fun invalidAppointment() = VelvitixTransactionDecision.Rollback(
        AppointmentMutationRejection.InvalidAppointmentData
    )
}
