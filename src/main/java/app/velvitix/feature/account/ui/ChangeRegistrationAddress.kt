package app.velvitix.feature.account.ui

import app.velvitix.core.auth.session.AuthRegistrationAttempt
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun changeRegistrationAddress(
    holder: AccountAccessStateHolder,
    attempt: AuthRegistrationAttempt,
    pendingEmail: String?
) {
    try {
        // The attempt is cleared only after abandoning succeeds; on failure it stays pending and
        // the error is shown.
        holder.sessionManager.abandonRegistration(attempt)
        holder.pendingAttempt = null
        // A null pendingEmail keeps the email already in state.
        pendingEmail?.let { email ->
            holder.mutableState.update { it.copy(email = email) }
        }
        holder.returnToEmailEntry(null)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (failure: Exception) {
        holder.setErrorFeedback(failure)
    }
}
