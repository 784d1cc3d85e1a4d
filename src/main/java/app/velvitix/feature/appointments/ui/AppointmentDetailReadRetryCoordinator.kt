package app.velvitix.feature.appointments.ui

import java.util.UUID

/**
 * Retries the detail read for [appointmentId] and suspends until its result is known.
 */
interface AppointmentDetailReadRetryCoordinator {
    /**
     * Unlike the read presenter's retryAppointmentDetail, this returns the outcome to the caller.
     */
    suspend fun retryAppointmentDetailAndAwaitResult(
        appointmentId: UUID,
    ): AppointmentDetailReadRetryResult
}
