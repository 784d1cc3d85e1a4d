/*
 * Turns the accounting visibility state and a requested optional feature into a route access
 * decision, reading only the flag that belongs to that feature.
 */
package app.velvitix.app.navigation

import app.velvitix.feature.accounting.ui.AccountingFeatureVisibilityState

// Unknown visibility stays pending; a visible feature is allowed only once feature actions are enabled.
public fun AccountingFeatureVisibilityState.routeAccess(
    feature: AccountingOptionalFeature,
): AccountingOptionalRouteAccess {
    val visible = visibilityOrNull?.let { content ->
        when (feature) {
            AccountingOptionalFeature.PACKAGES -> content.areClientPackagesEnabled
            AccountingOptionalFeature.EXPENSES -> content.areExpensesEnabled
        }
    }
    // For example, expenses enabled with featureActionsEnabled false gives PENDING, while expenses
    // disabled gives DISMISS whatever featureActionsEnabled is.
    return when (visible) {
        null -> AccountingOptionalRouteAccess.PENDING
        false -> AccountingOptionalRouteAccess.DISMISS
        true -> if (featureActionsEnabled) {
            AccountingOptionalRouteAccess.ALLOWED
        } else {
            AccountingOptionalRouteAccess.PENDING
        }
    }
}
