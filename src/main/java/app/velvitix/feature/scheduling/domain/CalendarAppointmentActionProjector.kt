/*
 * Derives an appointment's calendar actions from its status, from where its time window falls
 * relative to now, and from flags in the agenda context. The ended and in-progress states are
 * computed first, because the promoted action and the edit copy both depend on them.
 */
package app.velvitix.feature.scheduling.domain

import app.velvitix.core.domain.model.AppointmentStatus
import java.time.Instant

object CalendarAppointmentActionProjector {
    fun project(
        context: CalendarAppointmentAgendaContext,
        now: Instant,
        areRegularAppointmentsEnabled: Boolean = true,
    ): CalendarAppointmentActionProjection {
        val appointment = context.appointment
        // A confirmed appointment counts as ended once its end is at or before now; for example,
        // an appointment ending at 10:00 is ended when now is exactly 10:00.
        val hasEnded = appointment.status == AppointmentStatus.CONFIRMED &&
            appointment.endsAt <= now
        // In progress uses the half-open window from startsAt up to but not including endsAt, so
        // it never overlaps with hasEnded.
        val isInProgress = appointment.status == AppointmentStatus.CONFIRMED &&
            appointment.startsAt <= now &&
            now < appointment.endsAt
        val canAddPayment = appointment.status in
            setOf(AppointmentStatus.CONFIRMED, AppointmentStatus.COMPLETED) &&
            context.canAddAppointmentLinkedPayment
        // The first matching branch wins. A confirmed appointment that is ended or in progress
        // gets COMPLETE. A completed appointment that allows payment gets ADD_PAYMENT. Requested,
        // cancelled and not-yet-started confirmed appointments get no promoted action.
        val promotedAction = when {
            appointment.status == AppointmentStatus.CONFIRMED && (hasEnded || isInProgress) ->
                CalendarPromotedAppointmentAction.COMPLETE
            appointment.status == AppointmentStatus.COMPLETED && canAddPayment ->
                CalendarPromotedAppointmentAction.ADD_PAYMENT
            else -> null
        }

        return CalendarAppointmentActionProjection(
            promotedAction = promotedAction,
            showsMenu = when (appointment.status) {
                AppointmentStatus.REQUESTED,
                AppointmentStatus.CONFIRMED,
                -> true
                AppointmentStatus.COMPLETED ->
                    canAddPayment &&
                        promotedAction != CalendarPromotedAppointmentAction.ADD_PAYMENT
                AppointmentStatus.CANCELLED -> false
            },
            canConfirm = appointment.status == AppointmentStatus.REQUESTED,
            canComplete = appointment.status == AppointmentStatus.CONFIRMED &&
                appointment.startsAt <= now,
            canEdit = context.client != null && !appointment.status.isClosed,
            canCancel = !appointment.status.isClosed,
            canAddPayment = canAddPayment,
            canEndSeries = areRegularAppointmentsEnabled && context.hasFollowingOpenSeriesMember,
            usesEditCopy = appointment.status == AppointmentStatus.REQUESTED || hasEnded,
        )
    }
}
