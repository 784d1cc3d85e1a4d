/*
 * Holds one package choice with its units; remaining units may be null.
 */
package app.velvitix.feature.appointments.domain

import java.util.UUID

data class AppointmentPackageOption(
    val packageId: UUID,
    val title: String,
    val totalUnits: Int,
    val remainingUnits: Int?,
    val availability: AppointmentPackageAvailability,
)
