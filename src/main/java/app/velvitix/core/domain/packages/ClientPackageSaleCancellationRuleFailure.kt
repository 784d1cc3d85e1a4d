/*
 * Reasons the write rules refuse to cancel a package sale.
 */
package app.velvitix.core.domain.packages

enum class ClientPackageSaleCancellationRuleFailure {
    PACKAGE_HAS_USAGES,
    MULTIPLE_PACKAGE_CHARGES,
    PACKAGE_CHARGE_MISSING,
    INCONSISTENT_PACKAGE_HISTORY,
}
