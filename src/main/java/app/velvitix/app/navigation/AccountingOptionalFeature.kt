/*
 * Optional accounting features, each of which routeAccess checks against its own visibility flag.
 */
package app.velvitix.app.navigation

public enum class AccountingOptionalFeature {
    PACKAGES,
    EXPENSES,
}
