/*
 * Pairs a settled retry result with the read attempt that produced it.
 */
package app.velvitix.app.environment

import app.velvitix.feature.appointments.ui.AppointmentDetailReadRetryResult

internal data class AppointmentDetailRetryOutcome(
    val attempt: AppointmentDetailReadAttempt,
    val result: AppointmentDetailReadRetryResult,
)
