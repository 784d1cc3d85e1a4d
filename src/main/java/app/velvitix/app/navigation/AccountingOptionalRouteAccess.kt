/*
 * Results of routeAccess: PENDING while undecided, ALLOWED to open, DISMISS when hidden.
 */
package app.velvitix.app.navigation

public enum class AccountingOptionalRouteAccess {
    PENDING,
    ALLOWED,
    DISMISS,
}
