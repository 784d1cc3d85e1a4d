/*
 * Joins the create and detail presenter contracts into one interface.
 */
package app.velvitix.feature.expenses.ui

interface ExpensePresenter : ExpenseCreatePresenter, ExpenseDetailPresenter
