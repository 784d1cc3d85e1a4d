package app.velvitix.core.auth.deletion

/**
 * Ordered phases of an account-deletion lifecycle.
 *
 * Values are persisted with [rawValue].
 */
enum class AccountDeletionLifecyclePhase(
    /** Persisted value. */
    val rawValue: String,
    /** Forward ordering rank; equals the lifecycle generation reached in this phase. */
    val order: Int,
) {
    /** Prepared, password authorization not yet submitted. */
    AUTHORIZATION_PREPARED(rawValue = "authorizationPrepared", order = 0),

    /** Password authorization may have been submitted; outcome may be unknown. */
    AUTHORIZATION_MAY_HAVE_STARTED(rawValue = "authorizationMayHaveStarted", order = 1),

    /** Authorization recorded with request id, recovery token and expiry. */
    AUTHORIZED(rawValue = "authorized", order = 2),

    /** The commit may have been submitted; its outcome may be unknown. */
    COMMIT_MAY_HAVE_STARTED(rawValue = "commitMayHaveStarted", order = 3),

    /** The remote deletion is committed. */
    REMOTE_COMMITTED(rawValue = "remoteCommitted", order = 4),

    /** Local cleanup for the selected fate was applied. */
    LOCAL_CLEANUP_APPLIED(rawValue = "localCleanupApplied", order = 5),
    /**
     * Orders must run consecutively from 0. Advancing requires exactly +1, and init requires the
     * generation to equal the order.
     */
    ;

    /** Whether a password is required to advance from this phase. */
    val requiresAuthorizationPassword: Boolean
        get() = when (this) {
            // This when has no else branch, so adding a phase forces a decision here at compile
            // time.
            AUTHORIZATION_PREPARED,
            AUTHORIZATION_MAY_HAVE_STARTED,
            -> true
            AUTHORIZED,
            COMMIT_MAY_HAVE_STARTED,
            REMOTE_COMMITTED,
            LOCAL_CLEANUP_APPLIED,
            -> false
        }

    companion object {
        /** Decodes a persisted phase; returns ``null`` for unknown values. */
        fun fromRawValue(rawValue: String): AccountDeletionLifecyclePhase? {
            // The match is exact and case-sensitive. Any unknown string yields null instead of an
            // exception.
            for (phase in entries) {
                if (phase.rawValue == rawValue) {
                    return phase
                }
            }
            return null
        }
    }
}
