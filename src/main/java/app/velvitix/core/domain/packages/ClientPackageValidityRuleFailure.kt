package app.velvitix.core.domain.packages

enum class ClientPackageValidityRuleFailure {
    INVALID_DATE_RANGE,
    USAGE_OUTSIDE_VALIDITY,
    INCONSISTENT_USAGE_SCOPE,
}
