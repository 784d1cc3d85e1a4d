/*
 * Names each way a deletion request or response can break the expected protocol, and most cases
 * carry the offending status code, content type or raw value.
 */
package app.velvitix.core.auth.deletion

sealed interface AccountDeletionProtocolViolation {
    data class UnexpectedSuccessStatus(val expected: Int, val actual: Int) : AccountDeletionProtocolViolation
    data class NonEmptyBody(val statusCode: Int) : AccountDeletionProtocolViolation
    data class InvalidContentType(val contentType: String?) : AccountDeletionProtocolViolation
    data class UnexpectedBodylessContentType(val contentType: String?) : AccountDeletionProtocolViolation
    /**
     * Holds both request IDs when the ID in the body differs from the one in the header.
     */
    data class RequestIdMismatch(val body: String, val header: String) : AccountDeletionProtocolViolation
    data class Redirect(val statusCode: Int) : AccountDeletionProtocolViolation
    /**
     * Carries no detail, so every instance compares equal.
     */
    data object ResponseTooLarge : AccountDeletionProtocolViolation
    data class MalformedSuccess(val statusCode: Int) : AccountDeletionProtocolViolation
    data class MalformedError(val statusCode: Int) : AccountDeletionProtocolViolation
    data class InvalidRetryAfter(val rawValue: String?) : AccountDeletionProtocolViolation
    data object RequestEncoding : AccountDeletionProtocolViolation
}
