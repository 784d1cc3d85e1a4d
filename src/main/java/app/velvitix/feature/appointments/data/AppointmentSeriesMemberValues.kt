package app.velvitix.feature.appointments.data

import app.velvitix.feature.appointments.domain.AppointmentServiceLineDraft
import java.util.UUID

/** Values shared by the occurrences of one series. */
internal data class AppointmentSeriesMemberValues(
    val clientId: UUID,
    val durationMinutes: Int,
    val serviceName: String?,
    val priceMinor: Long?,
    val note: String?,
    val serviceLines: List<AppointmentServiceLineDraft>
)
