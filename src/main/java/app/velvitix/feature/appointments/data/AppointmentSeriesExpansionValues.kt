/*
 * Groups start dates, shared member values, an optional planned package and its zone for expanding
 * a series.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.ClientPackage
import java.time.Instant
import java.time.ZoneId

internal data class AppointmentSeriesExpansionValues(
    val startDates: List<Instant>,
    val values: AppointmentSeriesMemberValues,
    val plannedPackage: ClientPackage?,
    val packageZoneId: ZoneId,
)
