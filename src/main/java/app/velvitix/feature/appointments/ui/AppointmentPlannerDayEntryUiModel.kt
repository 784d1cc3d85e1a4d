/*
 * One titled entry listed for a day, spanning start to end instants, with isEvent set per entry.
 */
package app.velvitix.feature.appointments.ui

import java.time.Instant
import java.util.UUID

data class AppointmentPlannerDayEntryUiModel(
    val id: UUID,
    val title: String,
    val start: Instant,
    val end: Instant,
    val isEvent: Boolean
)
