/*
 * Decides which series actions to show for one appointment. Every check first requires the feature
 * flag. The caller passes counts of other members it has already worked out. Choosing a scope and
 * ending a series need at least one following open member, while extending needs none.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.model.Appointment

object AppointmentSeriesActionAvailability {
    /**
     * Unlike the other series checks, this one does not require the appointment itself to be open.
     */
    fun offersScopeChoice(
        isFeatureEnabled: Boolean,
        appointment: Appointment,
        futureOpenFollowingCount: Int,
    ): Boolean =
        isFeatureEnabled &&
            appointment.seriesId != null &&
            futureOpenFollowingCount > 0

    fun canEndSeries(
        isFeatureEnabled: Boolean,
        appointment: Appointment,
        futureOpenFollowingCount: Int,
    ): Boolean =
        isFeatureEnabled &&
            appointment.seriesId != null &&
            AppointmentSeriesMembership.isOpen(appointment) &&
            futureOpenFollowingCount > 0

    /**
     * Extension is offered only for the last open member, so any later open member (a count above
     * zero) hides it.
     */
    fun canExtendSeries(
        isFeatureEnabled: Boolean,
        appointment: Appointment,
        laterOpenMemberCount: Int,
    ): Boolean =
        isFeatureEnabled &&
            appointment.seriesId != null &&
            AppointmentSeriesMembership.isOpen(appointment) &&
            laterOpenMemberCount == 0

    /**
     * Starting a series needs an open appointment that has no seriesId yet; a null appointment
     * yields false.
     */
    fun canStartSeries(
        isFeatureEnabled: Boolean,
        appointment: Appointment?,
    ): Boolean =
        isFeatureEnabled &&
            appointment != null &&
            appointment.seriesId == null &&
            AppointmentSeriesMembership.isOpen(appointment)
}
