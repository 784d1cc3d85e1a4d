package app.velvitix.feature.account.ui

import app.velvitix.core.auth.session.AuthRegistrationAttempt
import app.velvitix.core.auth.session.AuthRegistrationSetupView
import java.util.concurrent.CancellationException
import kotlin.collections.emptySet
import kotlinx.coroutines.flow.update

internal suspend fun confirmRegistrationCode(
    holder: AccountAccessStateHolder,
    attempt: AuthRegistrationAttempt,
    snapshot: AccountAccessUiState,
    pendingEmail: String?
) {
    try {
        // Cancellation is rethrown below so a cancelled confirmation never shows as an error.
        val setup: AuthRegistrationSetupView = holder.sessionManager.confirmRegistration(
            attempt,
            snapshot.registrationCode
        )
        // The setup returns a new attempt, and completing registration must use it instead of the
        // one passed in.
        holder.pendingAttempt = setup.attempt
        holder.mutableState.update {
            // The confirmed email from the server replaces whatever the user typed.
            it.copy(
                screen = AccountScreen.PasswordSetup(setup.email),
                email = setup.email,
                password = it.password,
                registrationCode = "",
                newPassword = "",
                passwordVisibility = emptySet(),
                reauthenticationPassword = "",
                0,
                0,
                errorMessage = null
            )
        }
        // Runs only after the screen has moved to password setup.
        holder.stopResendCooldown()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (failure: Exception) {
        if (holder.closeToBoundSignInIfSessionUnavailable(failure)) return
        holder.handleRegistrationFailure(failure, pendingEmail)
    }
}
