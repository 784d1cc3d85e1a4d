package app.velvitix.feature.appointments.data

import app.velvitix.core.data.mapper.EntityMappingResult
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/**
 * Observes the detail snapshot of one appointment.
 */
fun interface AppointmentDetailReadSource {
    /**
     * Each emission carries either the mapped snapshot for this appointment or its mapping
     * failure; Success(null) means the appointment was not found.
     */
    fun observe(appointmentId: UUID): Flow<EntityMappingResult<AppointmentDetailReadSnapshot?>>
}
