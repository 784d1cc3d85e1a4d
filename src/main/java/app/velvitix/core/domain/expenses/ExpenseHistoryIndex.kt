/*
 * Groups expenses into replacement chains, one item per chain headed by its newest expense, and
 * maps every expense id to its chain's item. build checks the input in stages: ids must be unique,
 * and each referenced predecessor must exist and have at most one successor. It then walks each
 * chain back from its head and rejects any expense left unreached as a cycle. Errors come back as
 * a typed Failure instead of being thrown, and cancellationCheckpoint gives callers a hook inside
 * the loops.
 */
package app.velvitix.core.domain.expenses

import app.velvitix.core.domain.model.Expense
import app.velvitix.core.domain.time.InstantInterval
import java.util.UUID

class ExpenseHistoryIndex private constructor(
    val items: List<ExpenseHistoryItem>,
    private val itemByExpenseId: Map<UUID, ExpenseHistoryItem>,
) {
    /**
     * Keeps the sorted order of items (latest occurredAt first) and leaves out chains whose head
     * is voided.
     */
    val currentActiveExpenses: List<Expense> = items.asSequence()
        .map { it.current }
        .filterNot { it.isVoided }
        .toList()

    /**
     * Returns the same item for a chain's head or any of its predecessors, and null for an unknown
     * id.
     */
    fun itemContaining(expenseId: UUID): ExpenseHistoryItem? = itemByExpenseId[expenseId]

    fun activeItemsIn(window: InstantInterval): List<ExpenseHistoryItem> = items.filter { item ->
        !item.current.isVoided && window.contains(item.displayDate)
    }

    companion object {
        fun build(
            expenses: Iterable<Expense>,
            cancellationCheckpoint: () -> Unit = {},
        ): ExpenseHistoryBuildResult {
            val expenseById = LinkedHashMap<UUID, Expense>()
            expenses.forEach { expense ->
                cancellationCheckpoint()
                // A repeated id fails the whole build at once instead of overwriting the earlier
                // expense.
                if (expenseById.put(expense.id, expense) != null) {
                    return ExpenseHistoryBuildResult.Failure(
                        ExpenseHistoryBuildFailure.DuplicateExpenseId(expense.id),
                    )
                }
            }

            val successorByPredecessor = HashMap<UUID, Expense>()
            expenseById.values.forEach { expense ->
                cancellationCheckpoint()
                // An expense without a predecessor is the start of a chain and needs no checks.
                val predecessorId = expense.replacesExpenseId ?: return@forEach
                if (predecessorId !in expenseById) {
                    return ExpenseHistoryBuildResult.Failure(
                        ExpenseHistoryBuildFailure.MissingPredecessor(expense.id, predecessorId),
                    )
                }
                // A second expense replacing the same predecessor would fork the chain, so it is
                // rejected.
                if (successorByPredecessor.put(predecessorId, expense) != null) {
                    return ExpenseHistoryBuildResult.Failure(
                        ExpenseHistoryBuildFailure.MultipleSuccessors(predecessorId),
                    )
                }
            }

            // Heads are the expenses nothing replaces; members of a pure cycle all have
            // successors, so none of them becomes a head.
            val currentExpenses = expenseById.values.filterNot {
                successorByPredecessor.containsKey(it.id)
            }
            val coveredIds = HashSet<UUID>(expenseById.size)
            val historyItems = ArrayList<ExpenseHistoryItem>(currentExpenses.size)

            currentExpenses.forEach { currentExpense ->
                cancellationCheckpoint()
                val newestFirst = ArrayList<Expense>()
                val visitedIds = HashSet<UUID>()
                var cursor: Expense? = currentExpense

                while (cursor != null) {
                    cancellationCheckpoint()
                    // Seeing an id twice means the backward walk has looped.
                    if (!visitedIds.add(cursor.id)) {
                        return ExpenseHistoryBuildResult.Failure(
                            ExpenseHistoryBuildFailure.CycleDetected,
                        )
                    }
                    newestFirst.add(cursor)
                    // Predecessors were verified to exist above, so the walk ends only at an
                    // expense with no replacesExpenseId.
                    cursor = cursor.replacesExpenseId?.let(expenseById::get)
                }

                coveredIds.addAll(visitedIds)
                // previous drops the head and reverses the walk into oldest-first order, so a walk
                // of C, B, A gives previous [A, B].
                historyItems.add(
                    ExpenseHistoryItem(
                        current = currentExpense,
                        previous = newestFirst.drop(1).asReversed(),
                    ),
                )
            }

            // Expenses not reachable from any current expense can only be part of a replacement cycle.
            if (coveredIds.size != expenseById.size) {
                return ExpenseHistoryBuildResult.Failure(
                    ExpenseHistoryBuildFailure.CycleDetected,
                )
            }

            // Ties on occurredAt fall back to the newer createdAt, then to the id string, which
            // keeps the order deterministic.
            val sortedItems = historyItems.sortedWith(
                compareByDescending<ExpenseHistoryItem> { it.current.occurredAt }
                    .thenByDescending { it.current.createdAt }
                    .thenBy { it.current.id.toString() },
            )
            // Sized for all expenses because each id belongs to exactly one chain.
            val itemByExpenseId = HashMap<UUID, ExpenseHistoryItem>(expenseById.size)
            sortedItems.forEach { item ->
                cancellationCheckpoint()
                itemByExpenseId[item.current.id] = item
                item.previous.forEach { previous ->
                    itemByExpenseId[previous.id] = item
                }
            }

            return ExpenseHistoryBuildResult.Success(
                ExpenseHistoryIndex(
                    items = sortedItems,
                    itemByExpenseId = itemByExpenseId,
                ),
            )
        }
    }
}
