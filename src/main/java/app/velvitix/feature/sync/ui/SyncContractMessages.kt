package app.velvitix.feature.sync.ui

import app.velvitix.core.sync.transport.SyncTransportException
import app.velvitix.core.sync.transport.SyncWireContract

/**
 * For example, received 2 and minimum 3 gives true; received 3 gives false.
 */
object SyncContractMessages {
    /**
     * Клиент устарел, если сервер принял контракт версии 2, но требует более новый.
     */
    fun isClientOutdated(failure: SyncTransportException.ContractUnsupported): Boolean =
        failure.receivedContract == SyncWireContract.LEVEL && SyncWireContract.LEVEL < failure.minimumContract
}
