/*
 * Derives two id sets for the Today screen from a caller-supplied payment summary lookup:
 * appointments that are fully paid, and appointments eligible for a linked payment. It scans every
 * visible appointment once and writes both sets back into a copied state.
 */
package app.velvitix.feature.today.ui

import app.velvitix.core.domain.appointments.AppointmentLinkedPaymentPolicy
import app.velvitix.core.domain.ledger.AppointmentPaymentSummary
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import java.util.UUID

internal object TodayBillingProjector {
    fun project(
        state: TodayUiState,
        paymentSummary: (Appointment) -> AppointmentPaymentSummary?,
    ): TodayUiState {
        // Unless the appointments source is Ready, the state comes back unchanged, so earlier sets
        // are kept rather than cleared.
        val ready = state.appointments as? TodaySourceUiState.Ready<TodayAppointmentContent> ?: return state
        val content = ready.value
        val fullyPaidIds = LinkedHashSet<UUID>()
        val outstandingIds = LinkedHashSet<UUID>()
        content.visibleAppointments().forEach { appointment ->
            val summary = paymentSummary(appointment)
            val hasPackageUsage = content.packageUsagesByAppointmentId[appointment.id] != null
            // Only completed appointments with no planned or used package qualify, and a null
            // summary never counts as fully paid.
            if (
                appointment.status == AppointmentStatus.COMPLETED &&
                appointment.plannedPackageId == null &&
                !hasPackageUsage &&
                summary?.isFullyPaid == true
            ) {
                fullyPaidIds += appointment.id
            }
            val client = content.clientsById[appointment.clientId]
            // A missing summary is treated as valid, so it yields a zero balance and no charge;
            // missing or archived clients are skipped.
            if ((summary == null || summary.isValid) && client != null && !client.isArchived) {
                val eligible = AppointmentLinkedPaymentPolicy.eligibleOutstandingAmountMinor(
                    appointment,
                    client.id,
                    hasPackageUsage,
                    summary?.balanceMinor ?: 0L,
                    summary?.hasCharge == true,
                )
                // Only whether the policy returns a value matters here; the amount itself is
                // discarded.
                if (eligible != null) outstandingIds += appointment.id
            }
        }
        return state.copy(
            appointments = ready.copy(
                value = content.copy(
                    fullyPaidAppointmentIds = fullyPaidIds,
                    appointmentLinkedPaymentEligibleIds = outstandingIds,
                ),
            ),
        )
    }

    /**
     * Agenda sections come first, then past open days. An appointment listed twice is looked up
     * twice, and the sets drop the duplicate id.
     */
    private fun TodayAppointmentContent.visibleAppointments(): List<Appointment> =
        buildList {
            addAll(agenda.needsAction)
            addAll(agenda.current)
            addAll(agenda.upcoming)
            addAll(agenda.closed)
            pastOpenDays.forEach { addAll(it.appointments) }
        }
}
