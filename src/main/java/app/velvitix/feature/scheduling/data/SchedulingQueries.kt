/*
 * Offers the read-only streams the scheduling feature observes: the active work schedule snapshot,
 * one calendar block by id, the active blocks overlapping a time window, and a calendar month
 * window. Each one forwards to a repository and applies `distinctUntilChanged`, so subscribers are
 * not notified again when the repository emits a value equal to the previous one. Results keep
 * their EntityMappingResult wrapper.
 */
package app.velvitix.feature.scheduling.data

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.CalendarBlockRepository
import app.velvitix.core.data.repository.CalendarMonthWindow
import app.velvitix.core.data.repository.CalendarRepository
import app.velvitix.core.data.repository.CalendarRepositorySnapshot
import app.velvitix.core.data.repository.WorkScheduleSnapshotRepository
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot
import app.velvitix.core.domain.time.InstantInterval
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import java.util.UUID

class SchedulingQueries(
    private val workScheduleSnapshotRepository: WorkScheduleSnapshotRepository,
    private val calendarBlockRepository: CalendarBlockRepository,
    private val calendarRepository: CalendarRepository,
) {
    /**
     * The snapshot is nullable inside the result.
     */
    fun observeActiveWorkScheduleSnapshot(): Flow<EntityMappingResult<WorkScheduleSnapshot?>> =
        workScheduleSnapshotRepository.observeActiveSnapshot().distinctUntilChanged()

    fun observeCalendarBlock(id: UUID): Flow<EntityMappingResult<CalendarBlock?>> =
        calendarBlockRepository.observeById(id).distinctUntilChanged()

    /**
     * Emits again whenever the overlapping set changes, unless the new list equals the last one.
     */
    fun observeCalendarBlocksOverlapping(window: InstantInterval): Flow<EntityMappingResult<List<CalendarBlock>>> =
        calendarBlockRepository.observeActiveOverlapping(window).distinctUntilChanged()

    fun observeCalendar(window: CalendarMonthWindow): Flow<EntityMappingResult<CalendarRepositorySnapshot>> =
        calendarRepository.observe(window).distinctUntilChanged()
}
