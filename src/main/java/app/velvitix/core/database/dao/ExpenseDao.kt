/*
 * Reads and writes expense rows, observing them either within a time window or in full, newest
 * first, with id breaking ties.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.velvitix.core.database.entity.ExpenseEntity
import kotlinx.coroutines.flow.Flow
import java.time.Instant
import java.util.UUID

@Dao
interface ExpenseDao {
    /**
     * Half-open window: an expense at exactly endExclusive is left out and falls into the next
     * window. When one window ends where the next begins, no expense is counted twice.
     */
    @Query(
        "SELECT * FROM accounting_expenses " +
            "WHERE occurred_at >= :startInclusive AND occurred_at < :endExclusive " +
            "ORDER BY occurred_at DESC, id DESC",
    )
    fun observeInWindow(startInclusive: Instant, endExclusive: Instant): Flow<List<ExpenseEntity>>

    @Query("SELECT * FROM accounting_expenses ORDER BY occurred_at DESC, id DESC")
    fun observeAllForDerivedHistory(): Flow<List<ExpenseEntity>>

    @Query("SELECT * FROM accounting_expenses WHERE id = :id")
    suspend fun getById(id: UUID): ExpenseEntity?

    @Query("SELECT * FROM accounting_expenses WHERE replaces_expense_id = :expenseId ORDER BY id LIMIT 1")
    suspend fun getReplacementForExpense(expenseId: UUID): ExpenseEntity?

    @Insert
    suspend fun insert(entity: ExpenseEntity)

    /**
     * Matches by primary key; a result of 0 means no expense had that id.
     */
    @Update
    suspend fun update(entity: ExpenseEntity): Int
}
