/*
 * Builds a launch request from two raw strings. It returns null unless the action string matches
 * an entry and the request id is present and parses as a UUID.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.common.id.toUuidOrNull

internal fun appointmentDetailLaunchRequestOrNull(
    actionRawValue: String?,
    requestId: String?,
): AppointmentDetailLaunchRequest? {
    val action = AppointmentDetailLaunchAction.fromRawValue(actionRawValue) ?: return null
    return AppointmentDetailLaunchRequest(
        action = action,
        requestId = requestId?.toUuidOrNull() ?: return null,
    )
}
