/*
 * Boolean callback reporting whether the expense presenter currently blocks dismissing the
 * expense-create route.
 */
package app.velvitix.app.navigation

import app.velvitix.feature.expenses.ui.ExpensePresenter

private class ExpenseCreateDismissBlockedCheck(
  private val presenter: ExpensePresenter,
) : () -> Boolean {
  override fun invoke(): Boolean = presenter.isExpenseCreateRouteDismissBlocked()
}
