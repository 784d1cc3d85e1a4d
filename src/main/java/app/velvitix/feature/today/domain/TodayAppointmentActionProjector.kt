/*
 * Works out the actions for one appointment from its status, how its time window sits against the
 * given instant, and flags from the caller. Time-based states apply only to confirmed
 * appointments. The promoted action is chosen before the menu flag, because the menu rule for
 * completed appointments depends on it.
 */
package app.velvitix.feature.today.domain

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import java.time.Instant

internal object TodayAppointmentActionProjector {
    fun project(
        appointment: Appointment,
        hasClient: Boolean,
        canAddPayment: Boolean,
        now: Instant,
        areRegularAppointmentsEnabled: Boolean = true,
        hasFollowingOpenSeriesMember: Boolean = false,
    ): TodayAppointmentActionProjection {
        // Finished means endsAt is at or before now, so an appointment ending at 10:00, checked at
        // 10:00, counts as finished and not active.
        val currentStateIsFinished = appointment.status == AppointmentStatus.CONFIRMED &&
            appointment.endsAt <= now
        // Active uses a half-open window with startsAt included and endsAt excluded, so an
        // appointment is never both active and finished.
        val currentStateIsActive = appointment.status == AppointmentStatus.CONFIRMED &&
            appointment.startsAt <= now &&
            now < appointment.endsAt
        // Requested, confirmed and completed appointments accept payment when the caller allows
        // it. Cancelled ones never do.
        val paymentCanStillBeRecorded = canAddPayment &&
            appointment.status in setOf(
                AppointmentStatus.REQUESTED,
                AppointmentStatus.CONFIRMED,
                AppointmentStatus.COMPLETED,
            )
        // A confirmed appointment that has started, whether still running or over, gets COMPLETE.
        // A completed one gets ADD_PAYMENT when payment is allowed. Every other case gets no
        // promoted action.
        val promotedAction = when {
            appointment.status == AppointmentStatus.CONFIRMED &&
                (currentStateIsFinished || currentStateIsActive) -> {
                TodayPromotedAppointmentAction.COMPLETE
            }
            appointment.status == AppointmentStatus.COMPLETED &&
                paymentCanStillBeRecorded -> {
                TodayPromotedAppointmentAction.ADD_PAYMENT
            }
            else -> null
        }
        // A completed appointment only needs the menu when payment is possible but not already promoted
        val showsMenu = when (appointment.status) {
            AppointmentStatus.REQUESTED,
            AppointmentStatus.CONFIRMED,
            -> true
            AppointmentStatus.COMPLETED -> paymentCanStillBeRecorded &&
                promotedAction != TodayPromotedAppointmentAction.ADD_PAYMENT
            AppointmentStatus.CANCELLED -> false
        }
        // Editing needs a client. A confirmed appointment stays editable while it is running but
        // not after it has ended.
        val canEdit = hasClient && when (appointment.status) {
            AppointmentStatus.REQUESTED -> true
            AppointmentStatus.CONFIRMED -> !currentStateIsFinished
            AppointmentStatus.COMPLETED,
            AppointmentStatus.CANCELLED,
            -> false
        }
        // Cancel follows the status's isClosed flag. Ending a series needs regular appointments to
        // be enabled and a later open member of the series.
        return TodayAppointmentActionProjection(
            promotedAction = promotedAction,
            showsMenu = showsMenu,
            canConfirm = appointment.status == AppointmentStatus.REQUESTED,
            canEdit = canEdit,
            canCancel = !appointment.status.isClosed,
            canAddPayment = paymentCanStillBeRecorded,
            canEndSeries = areRegularAppointmentsEnabled && hasFollowingOpenSeriesMember,
            usesEditCopy = appointment.status == AppointmentStatus.REQUESTED,
        )
    }
}
