package app.velvitix.feature.account.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal suspend fun AccountAccessStateHolder.signIn(snapshot: AccountAccessUiState) {
        try {
            val session = sessionManager.logIn(
                snapshot.email,
                snapshot.password,
                deviceMetadata,
            )
            val toast = successToast(AccountUiMessage.SignedIn)
            mutableState.update {
                // The password is cleared once the session exists, and any earlier feedback is
                // replaced by the success toast.
                it.copy(
                    screen = AccountScreen.Authenticated(session),
                    email = session.email,
                    password = "",
                    feedback = null,
                    toastFeedback = toast,
                )
            }
        } catch (throwable: CancellationException) {
            // The pending login must be dropped even though this coroutine is being cancelled.
            withContext(NonCancellable) {
                sessionManager.discardPendingLogin()
            }
            // Rethrown after the discard so cancellation still reaches the caller.
            throw throwable
        } catch (throwable: Exception) {
            // Only the cancellation path discards the pending login; ordinary failures leave it in
            // place.
            if (!closeToBoundSignInIfSessionUnavailable(throwable)) {
                setErrorFeedback(throwable)
            }
        }
    }
