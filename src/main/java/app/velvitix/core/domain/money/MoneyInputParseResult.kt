/*
 * Parse outcome that holds either an exact minor-unit amount or a failure reason.
 */
package app.velvitix.core.domain.money

sealed interface MoneyInputParseResult {
    data class Success(val amountMinor: Long) : MoneyInputParseResult

    data class Failure(val reason: MoneyInputFailure) : MoneyInputParseResult
}
