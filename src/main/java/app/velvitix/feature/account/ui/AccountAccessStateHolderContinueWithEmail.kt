package app.velvitix.feature.account.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Exceptions other than cancellation become UI state rather than propagating; error feedback
 * appears only when the session-unavailable handler declines the failure.
 */
internal suspend fun AccountAccessStateHolder.continueWithEmail(snapshot: AccountAccessUiState) {
        try {
            val emailIsRegistered = sessionManager.checkEmailIsRegistered(snapshot.email)
            // The registration check receives the email as typed; only the stored value is trimmed
            // and lowercased.
            val email = snapshot.email.trim().lowercase()
            mutableState.update {
                it.copy(
                    screen = if (emailIsRegistered) {
                        AccountScreen.SignIn(AccountSignInMode.AfterEmailCheck)
                    } else {
                        AccountScreen.RegistrationStart(email)
                    },
                    email = email,
                    password = "",
                )
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            if (!closeToBoundSignInIfSessionUnavailable(throwable)) {
                setErrorFeedback(throwable)
            }
        }
    }
