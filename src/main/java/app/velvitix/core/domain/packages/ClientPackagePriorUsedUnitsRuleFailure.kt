/*
 * Reasons a change to a package's prior-used units is rejected.
 */
package app.velvitix.core.domain.packages

enum class ClientPackagePriorUsedUnitsRuleFailure {
    PACKAGE_HAS_USAGES,
    PACKAGE_CANCELLED,
    VALUE_OUT_OF_RANGE,
    INCONSISTENT_USAGE_SCOPE,
}
