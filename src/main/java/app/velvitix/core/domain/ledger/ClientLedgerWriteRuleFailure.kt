/*
 * Reasons a ledger write rule rejects a request, carried by ClientLedgerWriteRuleResult.Failure.
 */
package app.velvitix.core.domain.ledger

enum class ClientLedgerWriteRuleFailure {
    INVALID_AMOUNT,
    TARGET_VOIDED,
    TARGET_KIND_UNSUPPORTED,
    TARGET_ALREADY_REVERSED,
    TARGET_NOT_REVERSIBLE,
    NO_AMOUNT_CHANGE,
    INCONSISTENT_HISTORY,
    ARITHMETIC_OVERFLOW
}
