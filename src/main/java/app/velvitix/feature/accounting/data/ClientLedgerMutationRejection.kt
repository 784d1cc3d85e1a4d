/*
 * Lists every reason a client ledger mutation can be refused. The mutation code returns one of
 * these inside a rollback decision instead of throwing. Most cases are singletons with no payload.
 * TargetChanged carries the target's current effective amount, so the caller can see what the
 * value is now without a second read.
 */
package app.velvitix.feature.accounting.data

sealed interface ClientLedgerMutationRejection {
    data object ContextNotFound : ClientLedgerMutationRejection
    data object ContextUnavailable : ClientLedgerMutationRejection
    data object ClientNotFound : ClientLedgerMutationRejection
    data object ClientArchived : ClientLedgerMutationRejection
    data object InvalidAmount : ClientLedgerMutationRejection
    data object ContextBelongsToDifferentClient : ClientLedgerMutationRejection
    data object EntryIdConflict : ClientLedgerMutationRejection
    data object InconsistentLedgerHistory : ClientLedgerMutationRejection
    data object TargetNotFound : ClientLedgerMutationRejection
    data object TargetVoided : ClientLedgerMutationRejection
    data object TargetKindUnsupported : ClientLedgerMutationRejection
    data object TargetAlreadyReversed : ClientLedgerMutationRejection
    data object TargetNotReversible : ClientLedgerMutationRejection
    data object NoAmountChange : ClientLedgerMutationRejection
    data object ArithmeticOverflow : ClientLedgerMutationRejection
    /**
     * The value is the target's effective balance delta after its corrections are folded in, in
     * minor units. It differs from the value the command expected.
     */
    data class TargetChanged(
        val actualEffectiveBalanceDeltaMinor: Long,
    ) : ClientLedgerMutationRejection
}
