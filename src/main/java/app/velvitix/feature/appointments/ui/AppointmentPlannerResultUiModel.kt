/*
 * A proposed start and end span with an optional conflict kind.
 */
package app.velvitix.feature.appointments.ui

import java.time.Instant

data class AppointmentPlannerResultUiModel(
    val startsAt: Instant,
    val endsAt: Instant,
    val conflict: AppointmentPlannerConflictKind?,
)
