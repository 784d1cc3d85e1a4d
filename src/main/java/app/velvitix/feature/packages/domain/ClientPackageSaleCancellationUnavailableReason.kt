/*
 * Reasons why a package sale cannot be cancelled: package state, charge records, package or ledger
 * history, or arithmetic overflow.
 */
package app.velvitix.feature.packages.domain

enum class ClientPackageSaleCancellationUnavailableReason {
    PACKAGE_ALREADY_CANCELLED,
    PACKAGE_HAS_USAGES,
    MULTIPLE_PACKAGE_CHARGES,
    PACKAGE_CHARGE_MISSING,
    INCONSISTENT_PACKAGE_HISTORY,
    INCONSISTENT_LEDGER_HISTORY,
    ARITHMETIC_OVERFLOW,
}
