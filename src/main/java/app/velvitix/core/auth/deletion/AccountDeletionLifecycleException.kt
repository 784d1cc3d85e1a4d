/*
 * Carries a Kind so callers can branch on the failure without parsing text; the message defaults
 * to the kind's name and is prefixed with AccountDeletionLifecycle.
 */
package app.velvitix.core.auth.deletion

/** Error raised by account-deletion lifecycle validation and persistence. */
class AccountDeletionLifecycleException(
    val kind: Kind,
    message: String = kind.name,
    cause: Throwable? = null,
) : Exception("AccountDeletionLifecycle: $message", cause) {
    /** Machine-readable failure reason. */
    enum class Kind {
        STORAGE_FAILURE,
        LIFECYCLE_MISSING,
        LIFECYCLE_ALREADY_EXISTS,
        STALE_GENERATION,
        REQUEST_MISMATCH,
        UNSUPPORTED_FORMAT_VERSION,
        CORRUPT_LIFECYCLE,
        INVALID_LIFECYCLE,
        INVALID_TRANSITION,
    }
}
