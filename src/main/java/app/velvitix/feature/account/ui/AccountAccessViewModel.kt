/*
 * Adapts AccountAccessStateHolder to the AndroidX ViewModel lifecycle by building one holder from
 * the session manager, the device metadata and viewModelScope, then forwarding every presenter
 * call to it unchanged. The holder decides all behaviour and produces all state. The ViewModel
 * only publishes the holder's state flow and binds the holder's coroutine scope to its own
 * lifetime. The companion factory lets a ViewModelProvider build instances with those two
 * dependencies.
 */
package app.velvitix.feature.account.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.velvitix.core.auth.session.AuthDeviceMetadata
import app.velvitix.core.auth.session.AuthSessionManager

import kotlinx.coroutines.flow.StateFlow

class AccountAccessViewModel(
    sessionManager: AuthSessionManager,
    deviceMetadata: AuthDeviceMetadata,
) : ViewModel(), AccountAccessPresenter {
    /**
     * One holder is built per ViewModel instance. viewModelScope is cancelled when the ViewModel
     * is cleared, so any coroutines the holder starts on it stop at that point.
     */
    private val stateHolder = AccountAccessStateHolder(sessionManager, deviceMetadata, viewModelScope)

    /**
     * This is the holder's own flow, read once at construction, so collectors see the holder's
     * updates directly and nothing is copied or mapped here.
     */
    override val accessState: StateFlow<AccountAccessUiState> = stateHolder.accessState

    override fun load() = stateHolder.load()

    override fun onEmailChanged(value: String) = stateHolder.onEmailChanged(value)

    override fun onPasswordChanged(value: String) = stateHolder.onPasswordChanged(value)

    override fun onNewPasswordChanged(value: String) = stateHolder.onNewPasswordChanged(value)

    override fun onNewPasswordConfirmationChanged(value: String) {
        stateHolder.onNewPasswordConfirmationChanged(value)
    }

    override fun continueWithEmail() = stateHolder.continueWithEmail()

    override fun startRegistration() = stateHolder.startRegistration()

    override fun signIn() = stateHolder.signIn()

    override fun returnToEmailEntry() = stateHolder.returnToEmailEntry()

    override fun onRegistrationCodeChanged(value: String) {
        stateHolder.onRegistrationCodeChanged(value)
    }

    override fun confirmRegistrationCode() = stateHolder.confirmRegistrationCode()

    override fun completeRegistration() = stateHolder.completeRegistration()

    override fun resendRegistrationCode() = stateHolder.resendRegistrationCode()

    override fun changeRegistrationAddress() {
        stateHolder.changeRegistrationAddress()
    }

    override fun requestLogoutConfirmation() = stateHolder.requestLogoutConfirmation()

    override fun dismissLogoutConfirmation() = stateHolder.dismissLogoutConfirmation()

    override fun confirmLogout() = stateHolder.confirmLogout()

    override fun retryUnavailableSession() = stateHolder.retryUnavailableSession()

    override fun clearFeedback() = stateHolder.clearFeedback()

    override fun consumeToast(id: Long) = stateHolder.consumeToast(id)

    override fun openPasswordRecovery() = stateHolder.openPasswordRecovery()

    override fun closePasswordRecovery() = stateHolder.closePasswordRecovery()

    override fun onRecoveryEmailChanged(value: String) = stateHolder.onRecoveryEmailChanged(value)

    override fun submitPasswordRecovery() = stateHolder.submitPasswordRecovery()

    override fun onSurfaceAbandoned() = stateHolder.onSurfaceAbandoned()

    companion object {
        fun factory(
            sessionManager: AuthSessionManager,
            deviceMetadata: AuthDeviceMetadata,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast below is unchecked, but the require check before it guarantees that the
            // requested class accepts an AccountAccessViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // If a provider asks this factory for an unrelated ViewModel class, the call
                // throws IllegalArgumentException with this message instead of returning an object
                // of the wrong type.
                require(modelClass.isAssignableFrom(AccountAccessViewModel::class.java)) {
                    "Unexpected ViewModel class $modelClass"
                }
                // Every create call builds a new instance. The ViewModelProvider calls it only
                // when its store does not already hold one for the key.
                return AccountAccessViewModel(sessionManager, deviceMetadata) as T
            }
        }
    }
}
