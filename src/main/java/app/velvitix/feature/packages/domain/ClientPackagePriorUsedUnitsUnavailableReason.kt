/*
 * Reasons why prior used units cannot be set for a package.
 */
package app.velvitix.feature.packages.domain

enum class ClientPackagePriorUsedUnitsUnavailableReason {
    PACKAGE_ALREADY_CANCELLED,
    PACKAGE_HAS_USAGES,
    INCONSISTENT_PACKAGE_HISTORY,
}
