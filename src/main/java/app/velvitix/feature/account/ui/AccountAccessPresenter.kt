/*
 * Sets the contract between the account access screen and its logic: the screen observes one
 * AccountAccessUiState stream and reports each input or action through a method, covering sign-in,
 * password recovery, registration code confirmation and logout confirmation.
 */
package app.velvitix.feature.account.ui

import kotlinx.coroutines.flow.StateFlow

interface AccountAccessPresenter {
    val accessState: StateFlow<AccountAccessUiState>

    fun load()
    fun retryUnavailableSession()
    fun onEmailChanged(value: String)
    fun onPasswordChanged(value: String)
    fun signIn()
    fun continueWithEmail()
    fun returnToEmailEntry()
    fun openPasswordRecovery()
    fun closePasswordRecovery()
    fun onRecoveryEmailChanged(value: String)
    fun submitPasswordRecovery()
    fun onNewPasswordChanged(value: String)
    fun onNewPasswordConfirmationChanged(value: String)

    fun onRegistrationCodeChanged(value: String)
    fun confirmRegistrationCode()
    fun resendRegistrationCode()
    fun changeRegistrationAddress()
    fun startRegistration()
    fun confirmLogout()
    fun requestLogoutConfirmation()
    fun dismissLogoutConfirmation()
    fun clearFeedback()
    /**
     * Takes the toast's id, so one specific toast is acknowledged rather than whichever is shown.
     */
    fun consumeToast(id: Long)
    fun onSurfaceAbandoned()
    fun completeRegistration()
}
