/*
 * Folds one history load into the prior state. Building after Ready(i) gives Refreshing(i), and
 * Building from Loading stays Loading. Ready always replaces the state, and Failed keeps whatever
 * index was there.
 */
@file:JvmName("ExpenseHistoryIndexStateHolderKt")

package app.velvitix.app.environment

import app.velvitix.core.data.repository.ExpenseHistoryLoad

internal fun reduceExpenseHistoryIndexState(
    previousState: ExpenseHistoryIndexState,
    load: ExpenseHistoryLoad,
): ExpenseHistoryIndexState =
    when (load) {
        ExpenseHistoryLoad.Building ->
            previousState.indexOrNull
                ?.let(ExpenseHistoryIndexState::Refreshing)
                ?: ExpenseHistoryIndexState.Loading
        is ExpenseHistoryLoad.Ready -> ExpenseHistoryIndexState.Ready(load.index)
        is ExpenseHistoryLoad.Failed ->
            ExpenseHistoryIndexState.Failed(load.failure, previousState.indexOrNull)
    }
