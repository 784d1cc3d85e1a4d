package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.ClientPackage
import java.util.UUID
import kotlinx.coroutines.flow.Flow

interface ClientPackageRepository {
    fun observeForClient(clientId: UUID): Flow<EntityMappingResult<List<ClientPackage>>>

    /**
     * Emits a mapping result for the single package with this id; Success(null) when no row has it.
     */
    fun observeById(id: UUID): Flow<EntityMappingResult<ClientPackage?>>
}
