package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.time.InstantInterval
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * Implementacao de leitura do AppointmentRepository sobre a DAO do Room.
 */
class RoomAppointmentRepository(
    private val appointmentDao: AppointmentDao,
) : AppointmentRepository {
    // Linha ausente vira sucesso com valor nulo.
    override fun observeById(id: UUID): Flow<EntityMappingResult<Appointment?>> =
        appointmentDao.observeById(id).map { row ->
            row?.toDomain() ?: EntityMappingResult.Success(null)
        }

    /**
     * The interval is split into start and endExclusive for the DAO, whose query decides which
     * rows are visible in that window.
     */
    override fun observeVisibleInWindow(window: InstantInterval): Flow<EntityMappingResult<List<Appointment>>> =
        appointmentDao.observeVisibleInWindow(window.start, window.endExclusive)
            .mapAllEntities { it.toDomain() }

    override fun observeVisibleForClient(clientId: UUID): Flow<EntityMappingResult<List<Appointment>>> =
        appointmentDao.observeVisibleForClient(clientId)
            .mapAllEntities { it.toDomain() }
}
