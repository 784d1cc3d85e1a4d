/*
 * Sets the billing flags of each appointment on the selected day's agenda from a payment summary
 * that the caller supplies per appointment. The public project copies the projection and its
 * selected day. It passes each appointment item through the private project and leaves event items
 * unchanged. Only the selected day's agenda is rewritten.
 */
package app.velvitix.feature.scheduling.domain

import app.velvitix.core.domain.appointments.AppointmentLinkedPaymentPolicy
import app.velvitix.core.domain.ledger.AppointmentPaymentSummary
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus

internal object CalendarBillingProjector {
    fun project(
        projection: CalendarProjection,
        paymentSummary: (Appointment) -> AppointmentPaymentSummary?,
    ): CalendarProjection {
        val selectedDay = projection.selectedDay
        return projection.copy(
            selectedDay = selectedDay.copy(
                agenda = selectedDay.agenda.map { item ->
                    when (item) {
                        is CalendarAgendaItemProjection.AppointmentItem -> item.copy(
                            context = project(
                                context = item.context,
                                summary = paymentSummary(item.context.appointment),
                            ),
                        )
                        is CalendarAgendaItemProjection.EventItem -> item
                    }
                },
            ),
        )
    }

    private fun project(
        context: CalendarAppointmentAgendaContext,
        summary: AppointmentPaymentSummary?,
    ): CalendarAppointmentAgendaContext {
        val appointment = context.appointment
        val hasPackageUsage = context.packageUsage != null
        val packageBacked = appointment.plannedPackageId != null || hasPackageUsage
        // A missing summary counts as valid here, so only an explicit false blocks the payment
        // action.
        val invalidLedger = summary?.isValid == false
        // With no summary, the outstanding balance sent to the policy is zero.
        val outstandingMinor = summary?.balanceMinor ?: 0L
        val client = context.client
        val canAddPayment = !invalidLedger &&
            client != null &&
            !client.isArchived &&
            AppointmentLinkedPaymentPolicy.eligibleOutstandingAmountMinor(
                appointment = appointment,
                clientId = client.id,
                hasPackageUsage = hasPackageUsage,
                sourceLocalBalanceMinor = outstandingMinor,
                hasActiveAppointmentCharge = summary?.hasCharge == true,
            ) != null

        // Only completed appointments without a package are reported as paid. For example, a
        // completed appointment with a plannedPackageId stays unpaid even when its summary says it
        // is fully paid.
        return context.copy(
            isFullyPaid = appointment.status == AppointmentStatus.COMPLETED &&
                !packageBacked &&
                summary != null &&
                summary.isFullyPaid,
            canAddAppointmentLinkedPayment = canAddPayment,
        )
    }
}
