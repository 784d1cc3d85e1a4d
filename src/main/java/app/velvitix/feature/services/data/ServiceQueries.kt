package app.velvitix.feature.services.data

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.ServiceRepository
import app.velvitix.core.domain.model.Service
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/** Feature-facing reads of the service catalogue. */
class ServiceQueries(
    private val serviceRepository: ServiceRepository
) {
    /** Observes the active services. */
    fun observeActive(): Flow<EntityMappingResult<List<Service>>> = serviceRepository.observeActive()

    /** Observes one service by id. */
    fun observeById(id: UUID): Flow<EntityMappingResult<Service?>> = serviceRepository.observeById(id)
}
