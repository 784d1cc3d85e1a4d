/*
 * Sorts the day's appointments into agenda sections, with derived views for the upcoming list,
 * emptiness and initial expansion.
 */
package app.velvitix.feature.today.domain

import app.velvitix.core.domain.model.Appointment

data class TodayAppointmentAgenda(
    val needsAction: List<Appointment>,
    val current: List<Appointment>,
    val next: Appointment?,
    val later: List<Appointment>,
    val closed: List<Appointment>,
) {
    /**
     * Places next, when present, ahead of the later appointments.
     */
    val upcoming: List<Appointment> get() = listOfNotNull(next) + later
    val isEmpty: Boolean get() = needsAction.isEmpty() && current.isEmpty() && next == null && closed.isEmpty()
    /**
     * The needs-action section starts expanded only when no appointment is current or next.
     */
    val needsActionInitiallyExpanded: Boolean get() = needsAction.isNotEmpty() && current.isEmpty() && next == null
}
