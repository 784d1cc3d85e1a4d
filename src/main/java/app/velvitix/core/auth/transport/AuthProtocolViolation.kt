/*
 * Enumerates the ways an HTTP exchange can break the expected auth protocol, with each case
 * carrying the observed status, header or body value.
 */
package app.velvitix.core.auth.transport

/** Internal transport protocol facts. */
sealed interface AuthProtocolViolation {
    data class Redirect(val statusCode: Int) : AuthProtocolViolation
    /**
     * Records the expected success status alongside the one actually received.
     */
    data class UnexpectedSuccessStatus(val expected: Int, val actual: Int) : AuthProtocolViolation
    data class InvalidContentType(val contentType: String?) : AuthProtocolViolation
    data class NonEmptyBody(val statusCode: Int) : AuthProtocolViolation
    data class UnexpectedBodylessContentType(val contentType: String?) : AuthProtocolViolation
    data class MalformedSuccess(val statusCode: Int) : AuthProtocolViolation
    data class MalformedError(val statusCode: Int) : AuthProtocolViolation
    /**
     * Holds both request id values, the body's first and the header's second.
     */
    data class RequestIdMismatch(val body: String, val header: String) : AuthProtocolViolation
    data class InvalidRetryAfter(val rawValue: String?) : AuthProtocolViolation
    data class InvalidWwwAuthenticate(val rawValue: String?) : AuthProtocolViolation
    /**
     * A single shared instance with no data, unlike the other cases.
     */
    data object RequestEncoding : AuthProtocolViolation
}
