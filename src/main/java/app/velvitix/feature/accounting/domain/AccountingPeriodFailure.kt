/*
 * Has one failure reason, for a period interval that cannot be represented.
 */
package app.velvitix.feature.accounting.domain

enum class AccountingPeriodFailure {
    UNREPRESENTABLE_INTERVAL,
}
