/*
 * Input values for a calendar block, with its time span given as two instants.
 */
package app.velvitix.feature.scheduling.domain

import java.time.Instant

data class CalendarBlockInput(
    val title: String,
    val note: String?,
    val startsAt: Instant,
    val endsAt: Instant,
    val isAllDay: Boolean,
    val timeZoneIdentifier: String,
)
