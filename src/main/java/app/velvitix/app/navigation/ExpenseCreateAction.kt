/*
 * A no-argument callback that asks the expense presenter to open expense creation.
 */
package app.velvitix.app.navigation

import app.velvitix.feature.expenses.ui.ExpensePresenter

private class ExpenseCreateAction(
  private val presenter: ExpensePresenter,
) : () -> Unit {
  override fun invoke() {
    presenter.activateExpenseCreate()
  }
}
