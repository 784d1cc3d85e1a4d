package app.velvitix.feature.appointments.ui

/**
 * Boxes the nullable mutation, so a null result is still a non-null object.
 */
private data class DecodedPendingMutation(val value: AppointmentDetailPendingMutation?)
