/*
 * Keeps client, creation and package ids together as one immutable value.
 */
package app.velvitix.feature.appointments.ui

import java.util.UUID

data class AppointmentEditorCreatedPackageHandoff(
    val clientId: UUID,
    val createAppointmentId: UUID,
    val packageId: UUID
)
