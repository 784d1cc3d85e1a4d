/*
 * Boolean callback that asks the expense presenter to dismiss expense creation and returns the
 * presenter's result unchanged.
 */
package app.velvitix.app.navigation

import app.velvitix.feature.expenses.ui.ExpensePresenter

private class RequestExpenseCreateDismissAction(
  private val presenter: ExpensePresenter,
) : () -> Boolean {
  override fun invoke(): Boolean = presenter.requestExpenseCreateDismiss()
}
