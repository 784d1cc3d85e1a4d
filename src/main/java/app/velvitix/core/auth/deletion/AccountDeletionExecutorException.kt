/*
 * Internal exception carrying a Kind and an optional lifecycle phase that defaults to null. Its
 * message is the executor prefix plus the kind name, so no other detail enters the message.
 */
package app.velvitix.core.auth.deletion

internal class AccountDeletionExecutorException(
    val kind: Kind,
    val pendingPhase: AccountDeletionLifecyclePhase? = null
) : Exception("AccountDeletionExecutor: ${kind.name}") {
    enum class Kind {
        ALREADY_RUNNING,
        PENDING_DELETION,
        NO_PENDING_DELETION,
        INVALID_PREPARATION,
        WIPE_LOCAL_UNAVAILABLE,
        AUTHORIZATION_PASSWORD_REQUIRED,
        AUTHORIZATION_SESSION_REFRESHED,
        AUTHORIZATION_EXPIRED,
        COMMIT_REQUEST_EXPIRED,
        COMMIT_REQUEST_UNRECOGNIZED,
        SESSION_BINDING_MISMATCH,
        INVALID_LIFECYCLE
    }
}
