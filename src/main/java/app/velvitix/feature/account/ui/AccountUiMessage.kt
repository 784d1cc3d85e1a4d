/*
 * Lists every message the account screens can show as a sealed interface, so a `when` over it can
 * be exhaustive, and adding a case breaks each exhaustive `when` until it handles the new case.
 * Most cases are parameterless singletons; the last three are data classes carrying a value.
 */
package app.velvitix.feature.account.ui

/** Message shown to the user by the account screens. */
sealed interface AccountUiMessage {
    /**
     * Each data object has exactly one instance, with value equality and a toString of its own
     * name, so matching by == or by `is` gives the same result.
     */
    data object Registered : AccountUiMessage
    data object CheckEmail : AccountUiMessage
    data object Resent : AccountUiMessage
    data object CodeInvalidPersistent : AccountUiMessage
    data object LoginAfterRegister : AccountUiMessage
    data object SignedIn : AccountUiMessage
    data object LoggedOut : AccountUiMessage
    data object CheckInput : AccountUiMessage
    data object CodeFormat : AccountUiMessage
    data object CodeInvalid : AccountUiMessage
    data object DeviceConflict : AccountUiMessage
    data object DeviceConflictRegistration : AccountUiMessage
    data object RegistrationUnavailableForBoundInstallation : AccountUiMessage
    data object EmailTaken : AccountUiMessage
    data object PasswordLength : AccountUiMessage
    data object PasswordTooCommon : AccountUiMessage
    data object ValidationFailed : AccountUiMessage
    data object Idempotency : AccountUiMessage
    data object SetupStale : AccountUiMessage

    data object SessionChanged : AccountUiMessage
    data object AlreadyAuthenticated : AccountUiMessage
    data object RequiresLogin : AccountUiMessage

    data object InvalidCredentials : AccountUiMessage
    data object VaultUnavailable : AccountUiMessage

    data object Unauthorized : AccountUiMessage
    data object RegistrationFailed : AccountUiMessage
    data object TransportFailure : AccountUiMessage
    data object ServiceUnavailable : AccountUiMessage
    /**
     * The data classes below compare by value: RateLimited(30) equals another RateLimited(30) but
     * not RateLimited(60).
     */
    data object Generic : AccountUiMessage

    /** Rate-limited; retry after [retryAfterSeconds]. */
    data class RateLimited(val retryAfterSeconds: Int) : AccountUiMessage

    /** Email delivery is unavailable; retry after [retryAfterSeconds]. */
    data class EmailDeliveryUnavailable(val retryAfterSeconds: Int) : AccountUiMessage

    /** Password rejected by the password policy. */
    data class PasswordPolicy(val hasHighlight: Boolean) : AccountUiMessage
}
