/*
 * A sealed set of failures a sync transport call can raise, one subclass for each server or
 * network outcome, so callers can match them all with when. Some cases carry data for recovery:
 * the key of the push already running, the contract range the server accepts beside the level it
 * received, the protocol violation, or the unexpected HTTP status.
 */
package app.velvitix.core.sync.transport

import java.io.IOException
import java.util.UUID

sealed class SyncTransportException(message: String) : Exception(message) {
    class Unauthorized : SyncTransportException("Sync request unauthorized")

    class ValidationFailed : SyncTransportException("Sync request validation failed")

    class CursorExpired : SyncTransportException("Sync cursor expired")

    class EpochChanged : SyncTransportException("Sync epoch changed")

    class IdempotencyKeyReused : SyncTransportException("Sync idempotency key reused")

    class PushInFlight(
        val activeIdempotencyKey: UUID?,
    ) : SyncTransportException("Another push is in flight")

    class InternalServer : SyncTransportException("Sync server internal error")

    class ContractUnsupported(
        val minimumContract: Int,
        val maximumContract: Int,
        val receivedContract: Int,
    ) : SyncTransportException("Sync wire contract unsupported by the server")

    class ProtocolViolation(
        val violation: SyncProtocolViolation,
    ) : SyncTransportException("Sync protocol violation: $violation")

    class UnexpectedHttp(
        val statusCode: Int,
    ) : SyncTransportException("Unexpected sync HTTP status")

    class Transport(
        cause: IOException,
    ) : SyncTransportException("Sync transport failed") {
        /**
         * Exception(message) sets no cause, so the IOException is attached here so it appears in
         * stack traces and getCause().
         */
        init {
            initCause(cause)
        }
    }
}
