/*
 * Streams clients as mapping results, either all of them, only active or only archived ones, or
 * one looked up by id.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.Client
import java.util.UUID
import kotlinx.coroutines.flow.Flow

interface ClientRepository {
    fun observeAll(): Flow<EntityMappingResult<List<Client>>>

    fun observeActive(): Flow<EntityMappingResult<List<Client>>>

    fun observeArchived(): Flow<EntityMappingResult<List<Client>>>

    fun observeById(id: UUID): Flow<EntityMappingResult<Client?>>
}
