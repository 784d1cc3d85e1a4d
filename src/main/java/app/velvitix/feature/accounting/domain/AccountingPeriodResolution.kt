/*
 * Outcome of resolving an accounting period: either a computed window or a failure reason.
 */
package app.velvitix.feature.accounting.domain

sealed interface AccountingPeriodResolution {
    data class Success(val window: AccountingPeriodWindow) : AccountingPeriodResolution
    data class Failure(val reason: AccountingPeriodFailure) : AccountingPeriodResolution
}
