/*
 * Rule outcome; out T with Nothing lets one Failure type fit every result type.
 */
package app.velvitix.core.domain.ledger

sealed interface ClientLedgerWriteRuleResult<out T> {
    data class Success<T>(val value: T) : ClientLedgerWriteRuleResult<T>
    data class Failure(val reason: ClientLedgerWriteRuleFailure) : ClientLedgerWriteRuleResult<Nothing>
}
