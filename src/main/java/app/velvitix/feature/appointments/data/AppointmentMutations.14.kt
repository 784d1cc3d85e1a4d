package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.scheduling.AppointmentSeriesMembership
import java.util.UUID

internal class AppointmentMutations(private val ids: VelvitixIdGenerator) : AppointmentSchedulingMutator {
    private val stockLedger = StockLedger(ids)
    /**
     * Ends a recurring chain by stamping every removable member from the
     * selected occurrence through the open tail. Members that are not in the
     * removable set remain untouched.
     */
    private suspend fun VelvitixWriteScope.saveEndSeries(
        appointmentId: UUID
    ): VelvitixTransactionDecision<AppointmentSeriesEndCommit, AppointmentMutationRejection> {
        val selected = findAppointment(appointmentId)
            ?: return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentNotFound)
        // Only an appointment that belongs to a series can end one.
        if (selected.seriesId == null) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentNotInSeries)
        }
        val removable = AppointmentSeriesMembership.removableMembers(
            selected = selected,
            futureOpenFollowers = futureOpenFollowingMembers(selected),
            now = now
        )
        // An empty selection is rejected instead of committing an end that changes nothing.
        if (removable.isEmpty()) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.NothingToEndInSeries)
        }
        // Every removable member is checked for package usages before any row is stamped, so a
        // rejection leaves the whole series unchanged.
        assertNoPackageUsages(removable)?.let {
            return VelvitixTransactionDecision.Rollback(it)
        }
        // Each member must still equal the row read earlier in this transaction.
        val updated = removable.map { authoritativeSelection ->
            val authoritativeMember = updateAppointment(authoritativeSelection.id) { latest ->
                check(latest == authoritativeSelection) {
                    "Series member changed inside one serialized Room transaction"
                }
                // Soft delete: the row stays, with updatedAt and deletedAt set to the same
                // transaction time.
                latest.copy(
                    updatedAt = now,
                    deletedAt = now
                )
            }
            authoritativeMember
        }
        // Rows come back in the order removableMembers returned them.
        return VelvitixTransactionDecision.Commit(AppointmentSeriesEndCommit(updated))
    }
}
