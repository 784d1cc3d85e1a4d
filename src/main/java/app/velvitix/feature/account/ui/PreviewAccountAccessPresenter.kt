package app.velvitix.feature.account.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Fixed presenter for previews. Every action is a no-op, so the screen always stays on email entry
 * and no credential or session state exists.
 */
object PreviewAccountAccessPresenter : AccountAccessPresenter {
    /**
     * Nothing writes to this MutableStateFlow and it is exposed only as a StateFlow. Collectors
     * get this one value, and no input, sign-in, registration, recovery or logout call can change
     * it.
     */
    override val accessState: StateFlow<AccountAccessUiState> = MutableStateFlow(
        AccountAccessUiState(screen = AccountScreen.EmailEntry),
    )

    override fun load() {
        // This preview presenter is intentionally static and has no data source.
    }

    override fun onSurfaceAbandoned() {
        // This preview presenter owns no in-memory credential state.
    }

    override fun onEmailChanged(value: String) {
        // This preview presenter owns no e-mail state.
    }

    override fun onPasswordChanged(value: String) {
        // This preview presenter owns no password state.
    }

    override fun continueWithEmail() {
        // This preview presenter cannot change the static preview screen.
    }

    override fun signIn() {
        // This preview presenter cannot submit credentials.
    }

    override fun startRegistration() {
        // This preview presenter cannot change the static preview screen.
    }

    override fun returnToEmailEntry() {
        // This preview presenter cannot change the static preview screen.
    }

    override fun retryUnavailableSession() {
        // This preview presenter has no session repository.
    }

    override fun onRegistrationCodeChanged(value: String) {
        // This preview presenter owns no verification state.
    }

    override fun confirmRegistrationCode() {
        // This preview presenter cannot create a session.
    }

    override fun resendRegistrationCode() {
        // This preview presenter cannot create a verification request.
    }

    override fun changeRegistrationAddress() {
        // This preview presenter cannot reset the flow.
    }

    override fun openPasswordRecovery() {
        // This preview presenter cannot change the static preview screen.
    }

    override fun onRecoveryEmailChanged(value: String) {
        // This preview presenter owns no recovery state.
    }

    override fun submitPasswordRecovery() {
        // This preview presenter cannot send a recovery request.
    }

    override fun closePasswordRecovery() {
        // This preview presenter cannot close a modal flow.
    }

    override fun onNewPasswordChanged(value: String) {
        // This preview presenter owns no recovery password state.
    }

    override fun onNewPasswordConfirmationChanged(value: String) {
        // This preview presenter owns no password confirmation state.
    }

    override fun completeRegistration() {
        // This preview presenter cannot set a password.
    }

    override fun requestLogoutConfirmation() {
        // This preview presenter owns no session confirmation state.
    }

    override fun dismissLogoutConfirmation() {
        // This preview presenter owns no session confirmation state.
    }

    override fun confirmLogout() {
        // This preview presenter cannot revoke a session.
    }

    override fun clearFeedback() {
        // This preview presenter owns no feedback state.
    }

    override fun consumeToast(id: Long) {
        // Static preview feedback has no transient delivery queue.
    }
}
