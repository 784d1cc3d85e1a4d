/*
 * Pairs a launch action with a UUID that identifies that particular request.
 */
package app.velvitix.feature.appointments.ui

import java.util.UUID

internal data class AppointmentDetailLaunchRequest(
    val action: AppointmentDetailLaunchAction,
    val requestId: UUID,
)
