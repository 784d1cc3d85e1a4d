/*
 * Turns stored expense rows into domain expenses, either as a whole-history load state or as a
 * list for a time window. For history, each database emission becomes a source value, and the
 * latest one is mapped and indexed on the computation dispatcher. transformLatest cancels that
 * work when newer rows arrive. The cancellation checkpoint is passed down so mapping and indexing
 * can stop partway through a list.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.ExpenseDao
import app.velvitix.core.database.entity.ExpenseEntity
import app.velvitix.core.domain.expenses.ExpenseHistoryBuildResult
import app.velvitix.core.domain.expenses.ExpenseHistoryIndex
import app.velvitix.core.domain.model.Expense
import app.velvitix.core.domain.time.InstantInterval
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transformLatest

/** Room-backed expense repository. */
class RoomExpenseRepository(
    private val expenseDao: ExpenseDao,
    private val computationDispatcher: CoroutineDispatcher,
) : ExpenseRepository {
    /**
     * The comparator drops only a Building that directly follows another Building. So the initial
     * Building and the first per-emission Building collapse into one, while repeated Ready or
     * Failed values still pass through.
     */
    override fun observeHistory(): Flow<ExpenseHistoryLoad> =
        expenseDao.observeAllForDerivedHistory()
            .map<List<ExpenseEntity>, ExpenseHistorySource> { ExpenseHistorySource.Rows(it) }
            .catch { error ->
                if (error is CancellationException) throw error
                // Cancellation is rethrown so it is not reported as a read failure. Other
                // exceptions become one DatabaseReadFailed value, after which no more rows arrive
                // because catch ends the upstream. Errors propagate.
                if (error is Exception) emit(ExpenseHistorySource.DatabaseReadFailed) else throw error
            }
            .transformLatest { source ->
                when (source) {
                    ExpenseHistorySource.DatabaseReadFailed ->
                        emit(ExpenseHistoryLoad.Failed(ExpenseHistoryFailure.DatabaseRead))
                    is ExpenseHistorySource.Rows -> {
                        // Collectors see a loading state again on every later database change.
                        emit(ExpenseHistoryLoad.Building)
                        emit(withContext(computationDispatcher) {
                            // ensureActive throws once transformLatest cancels this block for
                            // newer rows.
                            source.entities.toHistoryLoad(currentCoroutineContext()::ensureActive)
                        })
                    }
                }
            }
            .onStart { emit(ExpenseHistoryLoad.Building) }
            .distinctUntilChanged { previous, current ->
                previous == ExpenseHistoryLoad.Building && current == ExpenseHistoryLoad.Building
            }

    /**
     * Window rows go straight through mapping, without the dispatcher switch or read-failure
     * handling.
     */
    override fun observeInWindow(window: InstantInterval): Flow<EntityMappingResult<List<Expense>>> =
        expenseDao.observeInWindow(window.start, window.endExclusive).mapAllEntities { it.toDomain() }

    /**
     * Both stages share one checkpoint. Each failure kind maps to a distinct
     * ExpenseHistoryFailure.
     */
    private fun List<ExpenseEntity>.toHistoryLoad(
        cancellationCheckpoint: () -> Unit,
    ): ExpenseHistoryLoad = when (val mapped = mapAllEntities(cancellationCheckpoint, ExpenseEntity::toDomain)) {
        is EntityMappingResult.Failure ->
            ExpenseHistoryLoad.Failed(ExpenseHistoryFailure.InvalidStoredData(mapped.error))
        is EntityMappingResult.Success -> {
            // Build the history index only after every row mapped successfully.
            when (val index = ExpenseHistoryIndex.build(
                expenses = mapped.value,
                cancellationCheckpoint = cancellationCheckpoint,
            )) {
                is ExpenseHistoryBuildResult.Success ->
                    ExpenseHistoryLoad.Ready(index.index)
                is ExpenseHistoryBuildResult.Failure ->
                    ExpenseHistoryLoad.Failed(ExpenseHistoryFailure.InvalidHistory(index.reason))
            }
        }
    }
}
