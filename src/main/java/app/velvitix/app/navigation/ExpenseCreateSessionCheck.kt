/*
 * Boolean callback reporting whether the expense presenter owns an expense-create session.
 */
package app.velvitix.app.navigation

import app.velvitix.feature.expenses.ui.ExpensePresenter

private class ExpenseCreateSessionCheck(
  private val presenter: ExpensePresenter,
) : () -> Boolean {
  override fun invoke(): Boolean = presenter.ownsExpenseCreateSession()
}
