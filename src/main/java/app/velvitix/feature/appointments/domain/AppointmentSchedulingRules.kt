/*
 * Returns true only when two service lines agree on id, appointment, service, title, duration,
 * price and sort index.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.model.AppointmentServiceLine

internal fun AppointmentServiceLine.hasSameEditableValuesAs(
    other: AppointmentServiceLine,
): Boolean = id == other.id &&
    appointmentId == other.appointmentId &&
    serviceId == other.serviceId &&
    title == other.title &&
    durationMinutes == other.durationMinutes &&
    priceMinor == other.priceMinor &&
    sortIndex == other.sortIndex
