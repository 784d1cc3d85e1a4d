/*
 * Turns the DAO's flows of service rows into flows of domain Service values, and wraps every
 * emitted value in an EntityMappingResult.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.ServiceDao
import app.velvitix.core.domain.model.Service
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomServiceRepository(
    private val serviceDao: ServiceDao,
) : ServiceRepository {
    /**
     * When the DAO emits null because no row has this id, the flow emits Success(null), not a
     * failure result.
     */
    override fun observeById(id: UUID): Flow<EntityMappingResult<Service?>> =
        serviceDao.observeById(id).map { entity ->
            entity
                ?.toDomain()
                ?: EntityMappingResult.Success(null)
        }

    override fun observeActive(): Flow<EntityMappingResult<List<Service>>> =
        serviceDao.observeActive().mapAllEntities { it.toDomain() }

    override fun observeArchived(): Flow<EntityMappingResult<List<Service>>> =
        serviceDao.observeArchived().mapAllEntities { it.toDomain() }
}
