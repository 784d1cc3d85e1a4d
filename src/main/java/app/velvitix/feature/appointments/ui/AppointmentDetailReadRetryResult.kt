/*
 * Gives the three outcomes of a read retry. Only Ready carries the loaded projection, while
 * NotFound and Failed carry no data.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.appointments.domain.AppointmentDetailProjection

/**
 * Outcome of an explicit appointment detail read retry.
 */
sealed interface AppointmentDetailReadRetryResult {
    data object NotFound : AppointmentDetailReadRetryResult

    data class Ready(
        val content: AppointmentDetailProjection,
    ) : AppointmentDetailReadRetryResult

    data object Failed : AppointmentDetailReadRetryResult
}
