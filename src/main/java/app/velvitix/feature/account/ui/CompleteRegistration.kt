package app.velvitix.feature.account.ui

import app.velvitix.core.auth.session.AuthRegistrationAttempt
import app.velvitix.core.auth.session.AuthSessionView
import java.util.concurrent.CancellationException
import kotlin.collections.emptySet
import kotlinx.coroutines.flow.update

internal suspend fun completeRegistration(
    holder: AccountAccessStateHolder,
    attempt: AuthRegistrationAttempt,
    snapshot: AccountAccessUiState,
    address: String
) {
    try {
        // The attempt passed in is the one stored when the code was confirmed.
        val authenticated: AuthSessionView = holder.sessionManager.completeRegistration(
            attempt = attempt,
            password = snapshot.newPassword,
            device = holder.deviceMetadata
        )
        holder.pendingAttempt = null
        val toast = holder.successToast(AccountUiMessage.Registered)
        // Entered password, code and visibility toggles are wiped so no credentials stay in state
        // after sign-in.
        holder.mutableState.update {
            it.copy(
                screen = AccountScreen.Authenticated(authenticated),
                email = authenticated.email,
                password = "",
                registrationCode = "",
                newPassword = "",
                passwordVisibility = emptySet(),
                errorMessage = null,
                toastMessage = toast
            )
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (failure: Exception) {
        // When the session is unavailable, the helper has already moved to sign-in, so
        // registration error handling is skipped.
        if (holder.closeToBoundSignInIfSessionUnavailable(failure)) return
        holder.handleRegistrationFailure(failure, address)
    }
}
