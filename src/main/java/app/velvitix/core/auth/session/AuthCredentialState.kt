/*
 * Closed set of credential states; only Active carries a session, and RequiresLogin's reason may
 * be null.
 */
package app.velvitix.core.auth.session

sealed interface AuthCredentialState {
    data object SignedOut : AuthCredentialState
    data class Active(val session: StoredAuthSession) : AuthCredentialState
    data class RequiresLogin(val reason: AuthRequiresLoginReason?) : AuthCredentialState
}
