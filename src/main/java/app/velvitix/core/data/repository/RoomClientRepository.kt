/*
 * Turns the client DAO's flows into flows of domain clients wrapped in EntityMappingResult; single
 * rows are mapped directly, lists go through mapAllEntities, and each DAO emission yields a new
 * result.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.ClientDao
import app.velvitix.core.domain.model.Client
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class RoomClientRepository(
    private val clientDao: ClientDao,
) : ClientRepository {
    override fun observeById(id: UUID): Flow<EntityMappingResult<Client?>> {
        // An absent client is a successful null, not a mapping failure.
        return clientDao.observeById(id).map { entity ->
            entity?.toDomain() ?: EntityMappingResult.Success(null)
        }
    }

    override fun observeAll(): Flow<EntityMappingResult<List<Client>>> {
        return clientDao.observeAll().mapAllEntities { it.toDomain() }
    }

    override fun observeActive(): Flow<EntityMappingResult<List<Client>>> {
        // The DAO query decides which clients are active or archived; this only maps each emitted
        // list.
        return clientDao.observeActive().mapAllEntities { it.toDomain() }
    }

    override fun observeArchived(): Flow<EntityMappingResult<List<Client>>> {
        return clientDao.observeArchived().mapAllEntities { it.toDomain() }
    }
}
