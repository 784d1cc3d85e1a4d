/*
 * Stages of one create attempt in the ready form: editing, saving, saved with its id, awaiting a
 * history refresh, or a failed refresh or recovery.
 */
package app.velvitix.feature.expenses.ui

import java.util.UUID

sealed interface ExpenseCreateOperation {
    data object IDLE : ExpenseCreateOperation

    data object SAVING : ExpenseCreateOperation

    data class SAVED(
        val expenseId: UUID,
    ) : ExpenseCreateOperation

    data object AWAITING_REFRESH : ExpenseCreateOperation

    data object REFRESH_FAILED : ExpenseCreateOperation

    data object RECOVERY_FAILED : ExpenseCreateOperation
}
