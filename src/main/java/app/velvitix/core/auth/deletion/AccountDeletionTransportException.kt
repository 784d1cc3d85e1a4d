/*
 * Defines a closed set of failures for account-deletion network calls, so callers can match every
 * outcome with an exhaustive when. Most server-reported cases keep the response's optional request
 * id. The transport case instead wraps the underlying IOException as its cause.
 */
package app.velvitix.core.auth.deletion

import java.io.IOException

sealed class AccountDeletionTransportException(message: String) : Exception(message) {
    class Transport(cause: IOException) : AccountDeletionTransportException("transport failure") {
        init {
            // The base constructor takes only a message, so the IOException is attached here.
            // initCause throws if a cause was already set, so it must run only once.
            initCause(cause)
        }
    }

    class Unauthorized(val requestId: String?) : AccountDeletionTransportException("unauthorized")
    class ValidationFailed(val requestId: String?) : AccountDeletionTransportException("validation failed")
    class InvalidCredentials(val requestId: String?) : AccountDeletionTransportException("invalid credentials")
    /**
     * Carries the server's wait hint in seconds next to the request id, so a caller can delay its
     * retry.
     */
    class RateLimited(val retryAfterSeconds: Int, val requestId: String?) : AccountDeletionTransportException("rate limited")
    class InternalServer(val requestId: String?) : AccountDeletionTransportException("internal server")
    class RequestInvalid(val requestId: String?) : AccountDeletionTransportException("deletion request proof rejected")
    class RequestExpired(val requestId: String?) : AccountDeletionTransportException("deletion request expired")
    /**
     * Unlike most siblings, this case holds no request id, and its message embeds the error's
     * name.
     */
    class InvalidRequest(val error: AccountDeletionRequestValidationError) : AccountDeletionTransportException("invalid request: ${error.name}")
    class DeletionInFlight(val requestId: String?) : AccountDeletionTransportException("deletion already in flight")
    class IdempotencyKeyReused(val requestId: String?) : AccountDeletionTransportException("idempotency key reused")
    class UnexpectedHttp(val statusCode: Int, val code: String, val requestId: String?) : AccountDeletionTransportException("unexpected HTTP $statusCode")
    class ProtocolViolation(val violation: AccountDeletionProtocolViolation) : AccountDeletionTransportException("protocol violation: $violation")
    class InvalidBearerToken : AccountDeletionTransportException("invalid bearer token")
    class OtherTransportFailure : AccountDeletionTransportException("transport failure")
}
