/*
 * A span of start instants whose upper bound is included only when includesLatestStart is true.
 */
package app.velvitix.feature.appointments.ui

import java.time.Instant

data class AppointmentPlannerStartRangeUiModel(
    val earliestStart: Instant,
    val latestStart: Instant,
    val includesLatestStart: Boolean,
)
