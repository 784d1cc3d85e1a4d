/*
 * Tells how sign-in was reached: after an email check, or for a bound installation, with a login
 * flag and an optional reason.
 */
package app.velvitix.feature.account.ui

import app.velvitix.core.auth.session.AuthRequiresLoginReason

sealed interface AccountSignInMode {
    data object AfterEmailCheck : AccountSignInMode
    data class BoundInstallation(
        val requiresLogin: Boolean,
        val reason: AuthRequiresLoginReason? = null,
    ) : AccountSignInMode
}
