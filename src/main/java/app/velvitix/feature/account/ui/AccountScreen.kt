package app.velvitix.feature.account.ui

import app.velvitix.core.auth.session.AuthSessionView

/**
 * One state per account view; the registration and password steps carry the entered email, and
 * only Authenticated holds a session.
 */
sealed interface AccountScreen {
    data object Loading : AccountScreen
    data object Unavailable : AccountScreen
    data object EmailEntry : AccountScreen
    data class SignIn(val mode: AccountSignInMode) : AccountScreen
    data class RegistrationStart(val email: String) : AccountScreen
    data class RegistrationCode(val email: String) : AccountScreen
    data class PasswordSetup(val email: String) : AccountScreen
    data class Authenticated(val session: AuthSessionView) : AccountScreen
}
