/*
 * Defines the closed set of messages the account deletion UI can show. Because the interface is
 * sealed, an exhaustive `when` over it must cover every variant, so adding one breaks each such
 * `when` until it handles the new case. Every variant except RateLimited is a singleton `data
 * object`, and equal values compare equal. The annotation @Stable makes a stability promise to
 * Compose.
 */
package app.velvitix.feature.account.ui

import androidx.compose.runtime.Stable

/** UI-mapped deletion messages. */
@Stable
sealed interface AccountDeletionMessage {
    @Stable data object Generic : AccountDeletionMessage
    @Stable data object ServiceUnavailable : AccountDeletionMessage
    @Stable
    data class RateLimited(val retryAfterSeconds: Int) : AccountDeletionMessage
    @Stable data object WrongPassword : AccountDeletionMessage
    @Stable data object AlreadyRunning : AccountDeletionMessage
    @Stable data object DeletionInFlight : AccountDeletionMessage
    @Stable data object Unauthorized : AccountDeletionMessage
    @Stable data object PasswordRequired : AccountDeletionMessage
    @Stable data object PasswordLength : AccountDeletionMessage
    @Stable data object BindingChanged : AccountDeletionMessage
    @Stable data object SessionChanged : AccountDeletionMessage
    @Stable data object RequestExpired : AccountDeletionMessage
    /** The user must verify a recovered session. */
    @Stable data object RecoveryRequired : AccountDeletionMessage
    @Stable data object SessionRefreshed : AccountDeletionMessage
    @Stable data object TransportFailure : AccountDeletionMessage
    @Stable data object ExportSaved : AccountDeletionMessage
    @Stable data object ExportFailed : AccountDeletionMessage

    /** The user cancelled the system document picker. */
    @Stable data object ExportCancelled : AccountDeletionMessage

    /** The document opened, but bytes did not reach its output. */
    @Stable data object ExportSaveFailed : AccountDeletionMessage

    @Stable data object PendingContinues : AccountDeletionMessage

    @Stable data object StartFailed : AccountDeletionMessage
}
