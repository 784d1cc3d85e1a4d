package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.AppointmentServiceLineDao
import app.velvitix.core.domain.model.AppointmentServiceLine
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/**
 * Implementacao de leitura do AppointmentServiceLineRepository sobre a DAO do Room.
 */
class RoomAppointmentServiceLineRepository(
    private val appointmentServiceLineDao: AppointmentServiceLineDao,
) : AppointmentServiceLineRepository {
    /**
     * Takes only appointmentId, so any filtering beyond it lives in the DAO query.
     */
    override fun observeForAppointment(appointmentId: UUID): Flow<EntityMappingResult<List<AppointmentServiceLine>>> =
        appointmentServiceLineDao.observeForAppointment(appointmentId)
            .mapAllEntities { it.toDomain() }

    /**
     * Only clientId reaches the DAO, and its query defines which lines count as visible.
     */
    override fun observeVisibleForClient(clientId: UUID): Flow<EntityMappingResult<List<AppointmentServiceLine>>> =
        appointmentServiceLineDao.observeVisibleForClient(clientId)
            .mapAllEntities { it.toDomain() }
}
