/*
 * Lists the exclusive auth states; because the interface is sealed, an exhaustive when must handle
 * all four, and RequiresLogin may have no reason.
 */
package app.velvitix.core.auth.session

sealed interface AuthSessionState {
    data class RequiresLogin(val reason: AuthRequiresLoginReason?) : AuthSessionState

    data class Authenticated(val session: AuthSessionView) : AuthSessionState

    data class SignedOut(val canRegister: Boolean) : AuthSessionState

    data class RegistrationPendingConfirmation(
        val pending: AuthPendingRegistrationView
    ) : AuthSessionState
}
