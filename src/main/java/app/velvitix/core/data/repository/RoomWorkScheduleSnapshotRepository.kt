package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.database.dao.WorkScheduleGraphReadDataSource
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * DAO와 entity mapper를 사용하는 active 일정 snapshot Repository 구현체다.
 */
class RoomWorkScheduleSnapshotRepository(
    private val workScheduleDao: WorkScheduleGraphReadDataSource,
) : WorkScheduleSnapshotRepository {
    /**
     * Each DAO emission is remapped in full. distinctUntilChanged then drops results equal to the
     * previous one, so unchanged graphs are not re-delivered to collectors.
     */
    override fun observeActiveSnapshot(): Flow<EntityMappingResult<WorkScheduleSnapshot?>> =
        workScheduleDao.observeActiveGraphCandidates()
            .map { graphs ->
                // coroutine 취소 시 mapper loop가 남은 relation 처리를 계속하지 않도록 현재 context를 읽는다.
                val context = currentCoroutineContext()
                // The check is passed into the mapper, so cancellation is noticed between items
                // rather than only after the whole list.
                mapActiveGraphCandidates(graphs) { context.ensureActive() }
            }
            .distinctUntilChanged()
}
