package app.velvitix.feature.account.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun AccountAccessStateHolder.runStartRegistration(address: String) {
    try {
        // Reuse the stored Registration Attempt, or begin and store a new one for this address.
        val attempt = registrationAttempt
            ?: sessionManager.beginRegistration(address).also { registrationAttempt = it }
        val pending = sessionManager.submitRegistration(attempt)
        // Cleared only after submission succeeds; if it throws, the stored attempt stays so a
        // retry reuses it instead of beginning a new one.
        registrationAttempt = null
        pendingAttempt = pending.attempt
        mutableState.update {
            it.copy(
                screen = AccountScreen.RegistrationCode(email = pending.email),
                registrationCode = "",
                registrationCodeFailureCount = pending.codeFailureCount,
                feedback = null,
            )
        }
        startResendCooldown(60)
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation is not handled as a registration failure.
        throw cause
    } catch (cause: Exception) {
        if (closeToBoundSignInIfSessionUnavailable(cause)) return
        handleRegistrationFailure(cause, address)
    }
}
