/*
 * Maps one ledger index load onto the next state while keeping the last known index. Building over
 * a state with an index gives Refreshing, otherwise Loading, and Failed carries that index as
 * previous.
 */
@file:JvmName("ClientLedgerIndexStateHolderKt")

package app.velvitix.app.environment

import app.velvitix.core.data.repository.ClientLedgerIndexLoad

internal fun reduceLedgerIndexState(
    previousState: ClientLedgerIndexState,
    load: ClientLedgerIndexLoad
): ClientLedgerIndexState = when (load) {
    ClientLedgerIndexLoad.Building -> {
        previousState.indexOrNull?.let(ClientLedgerIndexState::Refreshing)
            ?: ClientLedgerIndexState.Loading
    }

    is ClientLedgerIndexLoad.Ready -> {
        ClientLedgerIndexState.Ready(load.index)
    }

    is ClientLedgerIndexLoad.Failed -> {
        ClientLedgerIndexState.Failed(
            failure = load.failure,
            previous = previousState.indexOrNull
        )
    }
}
