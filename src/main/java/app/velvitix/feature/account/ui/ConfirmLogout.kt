package app.velvitix.feature.account.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun confirmLogout(
    holder: AccountAccessStateHolder
) {
    try {
        // Local state changes only after logout succeeds; on failure the screen stays and state is
        // reloaded.
        holder.sessionManager.logOut()
        // Runs only once logOut has returned without throwing.
        holder.releaseUnsubmittedAttempt()
        val toast = holder.successToast(AccountUiMessage.LoggedOut)
        holder.mutableState.update {
            it.copy(
                screen = AccountScreen.SignIn(AccountSignInMode.BoundInstallation(false, null)),
                password = "",
                errorMessage = null,
                toastMessage = toast
            )
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (failure: Exception) {
        holder.setErrorFeedback(failure)
        holder.reloadAfterSessionError(failure)
    }
}
