/*
 * Describes the two ways the planner can be opened: for a client, with an optional preselected
 * day, or for an existing appointment by id, each with flags defaulting to true.
 */
package app.velvitix.feature.appointments.ui

import java.time.Instant
import java.util.UUID

sealed interface AppointmentPlannerDestinationMode {
    data class CreateForClient(
        val clientId: UUID,
        val selectedDay: Instant? = null,
        val allowsPackageBilling: Boolean = true,
        val allowsSeriesCreation: Boolean = true,
    ) : AppointmentPlannerDestinationMode

    data class Edit(
        val appointmentId: UUID,
        val allowsPackageBilling: Boolean = true,
        val allowsSeriesCreation: Boolean = true,
    ) : AppointmentPlannerDestinationMode
}
