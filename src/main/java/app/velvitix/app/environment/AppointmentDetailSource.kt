/*
 * Tracks the database side of one read: nothing requested, Loading before the first result, the
 * mapped query result, or a query exception. Every state except Inactive carries its attempt, so
 * outcomes can be matched to retries.
 */
package app.velvitix.app.environment

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.appointments.data.AppointmentDetailReadSnapshot

internal sealed interface AppointmentDetailSource {
    data object Inactive : AppointmentDetailSource

    data class Loading(
        val attempt: AppointmentDetailReadAttempt,
    ) : AppointmentDetailSource

    data class Result(
        val attempt: AppointmentDetailReadAttempt,
        val result: EntityMappingResult<AppointmentDetailReadSnapshot?>,
    ) : AppointmentDetailSource

    data class DatabaseReadFailed(
        val attempt: AppointmentDetailReadAttempt,
    ) : AppointmentDetailSource
}
