/*
 * Wraps a nullable AppointmentDetailPendingMutation so that null itself can be carried as a value.
 */
package app.velvitix.feature.appointments.ui

internal data class DecodedPendingMutation(val value: AppointmentDetailPendingMutation?)
