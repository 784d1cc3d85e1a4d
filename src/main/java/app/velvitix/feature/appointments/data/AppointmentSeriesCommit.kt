/*
 * Returned by createSeries and extendSeries: the appointments and service lines written, plus a
 * seriesId that may be null.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import java.util.UUID

data class AppointmentSeriesCommit(
    val appointments: List<Appointment>,
    val serviceLines: List<AppointmentServiceLine>,
    val seriesId: UUID?,
)
