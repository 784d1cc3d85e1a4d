/*
 * Describes how cancelling an appointment treats a package write-off: there is none, the unit is
 * returned, or the write-off is kept.
 */
package app.velvitix.feature.appointments.domain

import java.util.UUID

sealed interface AppointmentCancellationIntent {
    data object WithoutPackageWriteOff : AppointmentCancellationIntent

    /**
     * Both package variants name the package and the specific usage entry being returned or kept.
     */
    data class ReturnPackageUnit(
        val packageId: UUID,
        val usageId: UUID,
    ) : AppointmentCancellationIntent

    data class KeepPackageWriteOff(
        val packageId: UUID,
        val usageId: UUID,
    ) : AppointmentCancellationIntent
}
