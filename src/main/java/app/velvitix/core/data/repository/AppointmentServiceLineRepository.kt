/*
 * Streams appointment service lines wrapped in EntityMappingResult, either for one appointment or
 * for everything visible to one client.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.AppointmentServiceLine
import kotlinx.coroutines.flow.Flow
import java.util.UUID

interface AppointmentServiceLineRepository {
    fun observeForAppointment(
        appointmentId: UUID
    ): Flow<EntityMappingResult<List<AppointmentServiceLine>>>

    fun observeVisibleForClient(
        clientId: UUID
    ): Flow<EntityMappingResult<List<AppointmentServiceLine>>>
}
