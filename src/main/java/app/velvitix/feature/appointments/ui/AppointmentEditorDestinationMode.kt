/*
 * Models the three ways the appointment editor can be opened: for a new appointment for a client,
 * for an existing appointment, or with a client-change handoff, each case carrying two Boolean
 * flags that default to true.
 */
package app.velvitix.feature.appointments.ui

import java.time.Instant
import java.util.UUID

/**
 * Because the interface is sealed, a `when` over these cases can be exhaustive without an `else`
 * branch.
 */
sealed interface AppointmentEditorDestinationMode {
    /**
     * Both time fields default to null, so a caller may supply either, both or neither.
     */
    data class CreateForClient(
        val clientId: UUID,
        val selectedDay: Instant? = null,
        val initialStartsAt: Instant? = null,
        val allowsPackageBilling: Boolean = true,
        val allowsSeriesCreation: Boolean = true,
    ) : AppointmentEditorDestinationMode
    data class Edit(
        val appointmentId: UUID,
        val allowsPackageBilling: Boolean = true,
        val allowsSeriesCreation: Boolean = true,
    ) : AppointmentEditorDestinationMode
    data class ChangeClient(
        val handoff: AppointmentEditorClientChangeHandoff,
        val allowsPackageBilling: Boolean = true,
        val allowsSeriesCreation: Boolean = true,
    ) : AppointmentEditorDestinationMode
}
