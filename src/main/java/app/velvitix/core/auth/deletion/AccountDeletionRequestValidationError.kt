/*
 * Lists the request inputs that deletion validation can reject.
 */
package app.velvitix.core.auth.deletion

enum class AccountDeletionRequestValidationError {
    PASSWORD_LENGTH,
    IDEMPOTENCY_KEY,
    REQUEST_ID,
    RECOVERY_TOKEN,
}
