/*
 * Holds two flags saying whether client packages and expenses are enabled.
 */
package app.velvitix.feature.accounting.ui

data class AccountingFeatureVisibility(
    val areClientPackagesEnabled: Boolean,
    val areExpensesEnabled: Boolean,
)
