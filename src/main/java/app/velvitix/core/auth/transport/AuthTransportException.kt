/*
 * Gives each auth transport failure its own subclass of one sealed exception, so callers can
 * handle them all with an exhaustive when. Most server-reported cases carry an optional requestId.
 * Rate limiting and email delivery add a retry delay in seconds, and the policy case adds its list
 * of requirements. Local checks carry an AuthRequestValidationError, and I/O failures keep the
 * IOException as their cause.
 */
package app.velvitix.core.auth.transport

import java.io.IOException

sealed class AuthTransportException(message: String) : Exception(message) {
    class Unauthorized(val requestId: String?) : AuthTransportException("unauthorized")
    class EmailAlreadyRegistered(val requestId: String?) : AuthTransportException("email already registered")
    class InvalidCredentials(val requestId: String?) : AuthTransportException("invalid credentials")
    class InvalidBearerToken : AuthTransportException("invalid bearer token")
    class RegistrationCodeInvalid(val requestId: String?) : AuthTransportException("registration code invalid")
    class RegistrationSetupTokenInvalid(val requestId: String?) : AuthTransportException("registration setup token invalid")
    class IdempotencyKeyReused(val requestId: String?) : AuthTransportException("idempotency key reused")
    class DeviceConflict(val requestId: String?) : AuthTransportException("device conflict")
    class ValidationFailed(val requestId: String?) : AuthTransportException("validation failed")
    class RateLimited(val retryAfterSeconds: Int, val requestId: String?) : AuthTransportException("rate limited")
    class EmailDeliveryUnavailable(val retryAfterSeconds: Int, val requestId: String?) : AuthTransportException("email delivery unavailable")
    class PasswordTooCommon(val requestId: String?) : AuthTransportException("password too common")
    class PasswordPolicyViolation(val requirements: List<String>, val requestId: String?) : AuthTransportException("password policy violation")
    class InternalServer(val requestId: String?) : AuthTransportException("internal server")
    class InvalidRequest(val error: AuthRequestValidationError) : AuthTransportException("invalid request: ${error.name}")
    class ProtocolViolation(val violation: AuthProtocolViolation) : AuthTransportException("protocol violation: $violation")
    /**
     * Covers a status and server code that match no other subclass; only the status reaches the
     * message.
     */
    class UnexpectedHttp(val statusCode: Int, val code: String, val requestId: String?) : AuthTransportException("unexpected HTTP $statusCode")
    class Transport(cause: IOException) : AuthTransportException("transport failure") {
        init {
            // The superclass constructor takes only a message, so the cause is attached here.
            // initCause accepts a cause only once, so a second call would throw.
            initCause(cause)
        }
    }
    /**
     * Has the same message as Transport but no cause attached.
     */
    class OtherTransportFailure : AuthTransportException("transport failure")
}
