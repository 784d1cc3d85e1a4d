/*
 * Declares observe-only flows over services: active and archived lists plus lookup by id, each
 * result wrapped in EntityMappingResult.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.Service
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/**
 * 서비스 카탈로그를 관찰한다. 보관된 항목도 읽을 수 있다.
 */
interface ServiceRepository {
    fun observeActive(): Flow<EntityMappingResult<List<Service>>>
    fun observeArchived(): Flow<EntityMappingResult<List<Service>>>
    fun observeById(id: UUID): Flow<EntityMappingResult<Service?>>
}
