/*
 * Converts an appointment's start instant into its canonical package day in the write scope's
 * zone, or null when DomainTime yields none.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.time.DomainTime
import java.time.Instant

internal fun VelvitixWriteScope.appointmentUsageDayOrNull(
    appointment: Appointment
): Instant? = DomainTime.canonicalPackageDayOrNull(
    instant = appointment.startsAt,
    zoneId = zoneId
)
