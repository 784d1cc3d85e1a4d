/*
 * Defines a fixed set of rejection reasons for an expense mutation, each a stateless singleton.
 */
package app.velvitix.feature.expenses.data

/**
 * Because the interface is sealed, a when over it can cover every reason without an else branch.
 */
sealed interface ExpenseMutationRejection {
    data object ExpenseIdConflict : ExpenseMutationRejection
    data object InvalidExpenseData : ExpenseMutationRejection
    data object TargetNotFound : ExpenseMutationRejection
    data object TargetAlreadyReplaced : ExpenseMutationRejection
    data object TargetVoided : ExpenseMutationRejection
    data object NoChanges : ExpenseMutationRejection
}
