/*
 * Package label for an appointment, either planned in advance or written off by a recorded usage.
 */
package app.velvitix.feature.today.ui

sealed interface TodayAppointmentPackageBadge {
    val title: String

    data class Planned(
        override val title: String,
    ) : TodayAppointmentPackageBadge

    data class WrittenOff(
        override val title: String,
    ) : TodayAppointmentPackageBadge
}
