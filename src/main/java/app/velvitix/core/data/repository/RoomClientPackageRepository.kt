/*
 * Turns the DAO's flows of stored client packages into flows of domain models wrapped in
 * EntityMappingResult, so mapping errors travel inside the flow rather than being thrown.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.ClientPackageDao
import app.velvitix.core.domain.model.ClientPackage
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class RoomClientPackageRepository(
    private val clientPackageDao: ClientPackageDao,
) : ClientPackageRepository {
    override fun observeById(id: UUID): Flow<EntityMappingResult<ClientPackage?>> {
        // A missing row becomes Success(null), which keeps "not found" apart from a row that
        // failed to map.
        return clientPackageDao.observeById(id).map { entity ->
            entity?.toDomain() ?: EntityMappingResult.Success(null)
        }
    }

    override fun observeForClient(clientId: UUID): Flow<EntityMappingResult<List<ClientPackage>>> {
        return clientPackageDao.observeForClient(clientId).mapAllEntities { it.toDomain() }
    }
}
