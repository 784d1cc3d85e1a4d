/*
 * Drives a password-change screen by holding its UI state in a single state flow that the
 * presenter's callers observe. Input callbacks edit the state. changePassword snapshots that state
 * and sends the passwords through the session manager, together with the account and device ids
 * that load or resolveBinding cached. Each failure becomes a field flag, a feedback message or a
 * retry countdown. A success resets the form and publishes a success id that the caller
 * acknowledges through consumeSuccess. onSurfaceAbandoned cancels every job and clears the cached
 * identity, so the next load reads the session again.
 */
package app.velvitix.feature.account.ui

import app.velvitix.core.auth.password.AccountPasswordPolicy
import app.velvitix.core.auth.session.AuthCredentialVaultException
import app.velvitix.core.auth.session.AuthSessionManager
import app.velvitix.core.auth.session.AuthSessionManagerException
import app.velvitix.core.auth.session.AuthSessionState
import app.velvitix.core.auth.session.UndeliveredRequestProof
import app.velvitix.core.auth.transport.AuthRequestValidationError
import app.velvitix.core.auth.transport.AuthTransportException
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountPasswordChangeStateHolder(
    private val sessionManager: AuthSessionManager,
    private val coroutineScope: CoroutineScope,
) : AccountPasswordChangePresenter {
    private val mutableState = MutableStateFlow(AccountPasswordChangeUiState())
    override val passwordChangeState: StateFlow<AccountPasswordChangeUiState> = mutableState.asStateFlow()

    private var loadJob: Job? = null
    private var actionJob: Job? = null
    private var retryCooldownJob: Job? = null
    /**
     * Cached identity of the signed-in session, sent as the expected account and device so the
     * change only applies to that session; both stay null until a session has been read.
     */
    private var boundAccountId: UUID? = null
    private var boundDeviceId: UUID? = null
    /**
     * Source of the success ids, rising by one per success, so the first success gets 0 and the
     * next gets 1.
     */
    private var nextSuccessId = 0L

    override fun load() {
        // Once an identity is bound, later calls do nothing until onSurfaceAbandoned clears it.
        if (boundAccountId != null) return
        loadJob?.cancel()
        loadJob = coroutineScope.launch {
            val view = runCatching {
                (sessionManager.loadState() as? AuthSessionState.Authenticated)?.session
            }.getOrElse { exception ->
                if (exception is CancellationException || exception !is Exception) {
                    // Cancellation and non-Exception throwables still propagate; any other failure
                    // just leaves the email unset and the identity unbound.
                    throw exception
                }
                null
            }
            if (view != null) {
                boundAccountId = view.accountId
                boundDeviceId = view.deviceId
                mutableState.update { current -> current.copy(email = view.email) }
            }
        }
    }

    override fun onCurrentPasswordChanged(value: String) {
        mutableState.update { current ->
            current.copy(currentPassword = value, isCurrentPasswordRejected = false)
        }
    }

    override fun onNewPasswordChanged(value: String) {
        mutableState.update { current ->
            current.copy(newPassword = value, rejectedRequirements = emptySet())
        }
    }

    override fun onNewPasswordConfirmationChanged(value: String) {
        mutableState.update { current -> current.copy(newPasswordConfirmation = value) }
    }

    override fun changePassword() {
        // The passwords are read from this snapshot, so edits made after submission do not change
        // what is sent.
        val command = mutableState.value
        if (!command.canSubmit) return
        mutableState.update { current ->
            current.copy(isCurrentPasswordRejected = false, isWorking = true, feedback = null)
        }
        actionJob = coroutineScope.launch {
            try {
                val binding = resolveBinding()
                sessionManager.changePassword(
                    currentPassword = command.currentPassword,
                    newPassword = command.newPassword,
                    expectedAccountId = binding.first,
                    expectedDeviceId = binding.second,
                )
                // A success ends any running rate-limit countdown, and the next line replaces the
                // whole state, keeping only the email; this wipes all three password fields.
                stopRetryCooldown()
                mutableState.update { current ->
                    AccountPasswordChangeUiState(
                        email = current.email,
                        success = AccountPasswordChangeSuccess(nextSuccessId++),
                    )
                }
            } catch (cancelled: CancellationException) {
                // isWorking is cleared before the cancellation is rethrown, so the coroutine still
                // ends as cancelled.
                mutableState.update { current -> current.copy(isWorking = false) }
                throw cancelled
            } catch (failure: Exception) {
                handle(failure)
                mutableState.update { current -> current.copy(isWorking = false) }
            }
        }
    }

    /**
     * The success is cleared only when the id matches the current one, so acknowledging an old
     * success cannot hide a newer one.
     */
    override fun consumeSuccess(id: Long) {
        mutableState.update { current ->
            if (current.success?.id == id) current.copy(success = null) else current
        }
    }

    override fun onSurfaceAbandoned() {
        actionJob?.cancel()
        loadJob?.cancel()
        retryCooldownJob?.cancel()
        retryCooldownJob = null
        boundAccountId = null
        boundDeviceId = null
        // Resetting the state also drops the email, which the next load fills in again.
        mutableState.value = AccountPasswordChangeUiState()
    }

    private suspend fun resolveBinding(): Pair<UUID, UUID> {
        val account = boundAccountId
        val device = boundDeviceId
        if (account != null && device != null) return account to device
        // Runs when load never bound an identity, for example because its session read failed or
        // had not finished.
        val view = (sessionManager.loadState() as? AuthSessionState.Authenticated)?.session
        if (view != null) {
            boundAccountId = view.accountId
            boundDeviceId = view.deviceId
            return view.accountId to view.deviceId
        }
        // handle treats this kind as a hand-off, so the screen shows no feedback for it.
        throw AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
    }

    private fun handle(failure: Exception) {
        if (failure is AuthTransportException.PasswordPolicyViolation) {
            // The recognized requirements are stored before message runs, because message reads
            // them back from the state to pick the variant.
            val rejected = AccountPasswordPolicy.requirementsFromServerDetails(failure.requirements)
            mutableState.update { current -> current.copy(rejectedRequirements = rejected) }
        }
        if (failure is AuthTransportException.RateLimited) {
            // There is no return here, so a rate limit both starts the countdown and shows a
            // RateLimited message.
            startRetryCooldown(failure.retryAfterSeconds)
        }
        if (failure is AuthTransportException.InvalidCredentials) {
            mutableState.update { current -> current.copy(isCurrentPasswordRejected = true) }
            // A wrong current password only flags the field and shows no feedback message.
            return
        }
        // For REQUIRES_LOGIN and SIGNED_OUT no message is set, and this holder shows nothing more
        // for them.
        if (handsOffToRoot(failure)) return
        val message = message(failure)
        mutableState.update { current ->
            current.copy(feedback = AccountPasswordChangeFeedback(message))
        }
    }

    private fun message(failure: Exception): AccountPasswordChangeMessage =
        when (failure) {
            is AuthTransportException.PasswordPolicyViolation ->
                AccountPasswordChangeMessage.PasswordPolicy(
                    mutableState.value.rejectedRequirements.isNotEmpty(),
                )
            is AuthTransportException.PasswordTooCommon ->
                AccountPasswordChangeMessage.PasswordTooCommon
            is AuthTransportException.RateLimited ->
                AccountPasswordChangeMessage.RateLimited(failure.retryAfterSeconds)
            is AuthTransportException.Transport ->
                if (UndeliveredRequestProof.isProvenUndelivered(failure.cause as? IOException)) {
                    // This is used only when the IOException cause is proven undelivered;
                    // otherwise the request may have reached the server, so the outcome is
                    // reported as unknown.
                    AccountPasswordChangeMessage.NotDelivered(
                        AccountTransportFailure.of(failure.cause as? IOException),
                    )
                } else {
                    AccountPasswordChangeMessage.UnknownOutcome
                }
            is AuthTransportException.Unauthorized,
            is AuthTransportException.InvalidBearerToken,
            -> AccountPasswordChangeMessage.SessionEnded
            is AuthTransportException.InvalidRequest ->
                when (failure.error) {
                    // Length errors are mapped to the field that caused them: the login-password
                    // length to the current password and the password length to the new one.
                    AuthRequestValidationError.LOGIN_PASSWORD_LENGTH ->
                        AccountPasswordChangeMessage.CurrentPasswordLength
                    AuthRequestValidationError.PASSWORD_LENGTH ->
                        AccountPasswordChangeMessage.NewPasswordLength
                    else -> AccountPasswordChangeMessage.RequestRejected
                }
            is AuthTransportException.ValidationFailed ->
                AccountPasswordChangeMessage.RequestRejected
            is AuthSessionManagerException -> AccountPasswordChangeMessage.SessionChanged
            is AuthCredentialVaultException -> AccountPasswordChangeMessage.VaultUnavailable
            else -> AccountPasswordChangeMessage.UnknownOutcome
        }

    private fun handsOffToRoot(failure: Exception): Boolean =
        when ((failure as? AuthSessionManagerException)?.kind) {
            AuthSessionManagerException.Kind.REQUIRES_LOGIN,
            AuthSessionManagerException.Kind.SIGNED_OUT,
            -> true
            else -> false
        }

    private fun startRetryCooldown(seconds: Int) {
        retryCooldownJob?.cancel()
        // A negative retry-after is shown as 0, and the return below skips the countdown for 0 or
        // less.
        val remainingSeconds = seconds.coerceAtLeast(0)
        mutableState.update { current ->
            current.copy(retryRemainingSeconds = remainingSeconds)
        }
        if (seconds <= 0) return
        retryCooldownJob = coroutineScope.launch {
            // The loop reads the remaining time from the state, so when stopRetryCooldown sets it
            // to 0 the loop also ends. For example, 3 seconds shows 3, then 2, 1 and 0 about a
            // second apart.
            while (mutableState.value.retryRemainingSeconds > 0) {
                delay(oneSecondMillis)
                mutableState.update { current ->
                    current.copy(retryRemainingSeconds = (current.retryRemainingSeconds - 1).coerceAtLeast(0))
                }
            }
        }
    }

    private fun stopRetryCooldown() {
        retryCooldownJob?.cancel()
        retryCooldownJob = null
        mutableState.update { current -> current.copy(retryRemainingSeconds = 0) }
    }

    private companion object {
        const val oneSecondMillis = 1_000L
    }
}
