package app.velvitix.feature.account.ui

import app.velvitix.core.auth.session.AuthRegistrationAttempt
import app.velvitix.core.auth.transport.AuthTransportException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun AccountAccessStateHolder.resendRegistrationCode(attempt: AuthRegistrationAttempt) {
        try {
            sessionManager.resendRegistrationCode(attempt)
            mutableState.update {
                it.copy(
                    feedback = AccountFeedback(
                        AccountUiMessage.Resent,
                        AccountFeedbackStyle.SUCCESS,
                    ),
                )
            }
            // A successful resend always locks the button for 60 seconds.
            startResendCooldown(60)
        } catch (throwable: CancellationException) {
            // Rethrown so cancellation is never reported as a resend error.
            throw throwable
        } catch (throwable: Exception) {
            // Rate-limit and delivery-unavailable errors use the server's retryAfterSeconds for
            // the cooldown. Every failure still falls through to show error feedback.
            when (throwable) {
                is AuthTransportException.RateLimited -> startResendCooldown(throwable.retryAfterSeconds)
                is AuthTransportException.EmailDeliveryUnavailable -> startResendCooldown(throwable.retryAfterSeconds)
                else -> Unit
            }
            setErrorFeedback(throwable)
        }
    }
