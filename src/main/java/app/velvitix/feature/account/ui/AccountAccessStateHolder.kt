/*
 * Runs the account access flow (email check, sign-in, registration by emailed code, password
 * setup, password recovery and logout) as one immutable AccountAccessUiState, published through a
 * StateFlow. Each public entry point reads a snapshot of the state. It returns early when the
 * screen or inputs do not fit; otherwise it runs a suspend worker through startAction, usually
 * wrapped in withWorking. Workers call AuthSessionManager and then either replace the screen or
 * route the failure through closeToBoundSignInIfSessionUnavailable, handleRegistrationFailure or
 * setErrorFeedback. Two fields hold registration attempts outside the UI state, and exit helpers
 * such as returnToEmailEntry release them through the session manager. A separate job counts down
 * the resend cooldown without being tied to the action job.
 */
package app.velvitix.feature.account.ui

import app.velvitix.core.auth.password.AccountPasswordPolicy
import app.velvitix.core.auth.session.AuthCredentialVaultException
import app.velvitix.core.auth.session.AuthDeviceMetadata
import app.velvitix.core.auth.session.AuthRegistrationAttempt
import app.velvitix.core.auth.session.AuthRegistrationSetupView
import app.velvitix.core.auth.session.AuthSessionManager
import app.velvitix.core.auth.session.AuthSessionManagerException
import app.velvitix.core.auth.session.AuthSessionState
import app.velvitix.core.auth.session.AuthSessionView
import app.velvitix.core.auth.transport.AuthRequestValidationError
import app.velvitix.core.auth.transport.AuthTransportException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Пошаговая модель входа и регистрации.
 */
public class AccountAccessStateHolder(
    private val sessionManager: AuthSessionManager,
    private val deviceMetadata: AuthDeviceMetadata,
    private val coroutineScope: CoroutineScope,
) : AccountAccessPresenter {

    /**
     * All state changes go through update. Coroutines that run at the same time then apply their
     * copies one after another instead of overwriting each other's fields.
     */
    private val mutableState: MutableStateFlow<AccountAccessUiState>
    override val accessState: StateFlow<AccountAccessUiState>
    /**
     * Each success toast takes the next id, starting at 0. This lets consumeToast tell a dismissed
     * toast from a newer one.
     */
    private var nextToastId: Long = 0L

    /**
     * registrationAttempt holds an attempt started by beginRegistration that submitRegistration
     * has not yet accepted. pendingAttempt holds the submitted attempt, which the confirmed one
     * later replaces. Keeping them apart means a failed submit can be retried with the same
     * attempt, and each release helper discards only its own kind.
     */
    private var registrationAttempt: AuthRegistrationAttempt?
    private var pendingAttempt: AuthRegistrationAttempt?
    private var actionJob: Job?
    private var resendCooldownJob: Job?

    init {
        val mutableState = MutableStateFlow(AccountAccessUiState())
        this.mutableState = mutableState
        this.accessState = mutableState.asStateFlow()
        this.registrationAttempt = null
        this.pendingAttempt = null
        this.actionJob = null
        this.resendCooldownJob = null
    }

    /**
     * Runs as a tracked action without withWorking, so isWorking stays false and any later action
     * cancels the load.
     */
    public override fun load() {
        startAction {
            loadStateAndApply()
        }
    }

    public override fun onEmailChanged(value: String) {
        mutableState.update { it.copy(email = value) }
    }

    public override fun onPasswordChanged(value: String) {
        mutableState.update { it.copy(password = value) }
    }

    /**
     * Server highlights are dropped on every edit, so they never describe a password other than
     * the one that was rejected.
     */
    public override fun onNewPasswordChanged(value: String) {
        mutableState.update {
            it.copy(
                newPassword = value,
                rejectedPasswordRequirements = emptySet(),
            )
        }
    }

    public override fun onNewPasswordConfirmationChanged(value: String) {
        mutableState.update { it.copy(newPasswordConfirmation = value) }
    }

    /**
     * The worker uses this snapshot, so typing while the request runs does not change the email
     * that is checked.
     */
    public override fun continueWithEmail() {
        val currentState: AccountAccessUiState = mutableState.value
        if (!currentState.canContinueWithEmail || currentState.isWorking) {
            return
        }
        startAction {
            withWorking {
                continueWithEmail(currentState)
            }
        }
    }

    private suspend fun continueWithEmail(snapshot: AccountAccessUiState) {
        try {
            val emailIsRegistered = sessionManager.checkEmailIsRegistered(snapshot.email)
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
            // Only REQUIRES_LOGIN and SIGNED_OUT session failures redirect. For every other
            // failure the helper returns false, and the failure is shown as error feedback.
            if (!closeToBoundSignInIfSessionUnavailable(throwable)) {
                setErrorFeedback(throwable)
            }
        }
    }

    public override fun startRegistration() {
        val currentState: AccountAccessUiState = mutableState.value
        // Registration can start only from RegistrationStart. The address comes from that screen,
        // not from the editable email field.
        val email: String = when (val screen: AccountScreen = currentState.screen) {
            is AccountScreen.RegistrationStart -> screen.email
            else -> null
        } ?: return
        if (currentState.isWorking) {
            return
        }
        startAction {
            withWorking {
                runStartRegistration(email)
            }
        }
    }

    private suspend fun runStartRegistration(address: String) {
        try {
            // Reuse the stored Registration Attempt, or begin and store a new one for this address.
            val attempt = registrationAttempt
                ?: sessionManager.beginRegistration(address).also { registrationAttempt = it }
            // If submit throws, registrationAttempt is still set, so the next startRegistration
            // submits the same attempt instead of starting another.
            val pending = sessionManager.submitRegistration(attempt)
            // On success the attempt changes hands: the unsubmitted field is cleared, and the
            // submitted attempt becomes pendingAttempt, which releaseUnsubmittedAttempt no longer
            // touches.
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
            // The cooldown starts together with the code screen, so the first resend is held back
            // for RESEND_COOLDOWN_SECONDS.
            startResendCooldown(RESEND_COOLDOWN_SECONDS)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            if (closeToBoundSignInIfSessionUnavailable(cause)) return
            // The address passed on is used if route() sends the user to sign-in after an email
            // conflict.
            handleRegistrationFailure(cause, address)
        }
    }

    public override fun signIn() {
        val currentState: AccountAccessUiState = mutableState.value
        // Sign-in needs the SignIn screen, inputs that satisfy canSignIn, and no running action.
        if (currentState.screen !is AccountScreen.SignIn || !currentState.canSignIn || currentState.isWorking) {
            return
        }
        startAction {
            withWorking {
                signIn(currentState)
            }
        }
    }

    /**
     * The session's email replaces the typed one, and the password is cleared. The toast is built
     * outside update, so its id is taken once even if update runs its lambda again.
     */
    private suspend fun signIn(snapshot: AccountAccessUiState) {
        try {
            val session = sessionManager.logIn(
                snapshot.email,
                snapshot.password,
                deviceMetadata,
            )
            val toast = successToast(AccountUiMessage.SignedIn)
            mutableState.update {
                it.copy(
                    screen = AccountScreen.Authenticated(session),
                    email = session.email,
                    password = "",
                    feedback = null,
                    toast = toast,
                )
            }
        } catch (throwable: CancellationException) {
            // The pending login must be dropped even though this coroutine is being cancelled.
            withContext(NonCancellable) {
                sessionManager.discardPendingLogin()
            }
            throw throwable
        } catch (throwable: Exception) {
            if (!closeToBoundSignInIfSessionUnavailable(throwable)) {
                setErrorFeedback(throwable)
            }
        }
    }

    /**
     * Ignored while working, so a running request is not torn down. When idle, it runs without
     * withWorking.
     */
    public override fun returnToEmailEntry() {
        if (mutableState.value.isWorking) {
            return
        }
        startAction {
            returnToEmailEntry(feedback = null)
        }
    }

    /**
     * Non-digits are dropped before the length cap, so "12 34-56" becomes "123456" and longer
     * input is cut to REGISTRATION_CODE_LENGTH.
     */
    public override fun onRegistrationCodeChanged(value: String) {
        mutableState.update {
            it.copy(
                registrationCode = value
                    .filter { character -> character in '0'..'9' }
                    .take(AccountAccessUiState.REGISTRATION_CODE_LENGTH),
            )
        }
    }

    public override fun confirmRegistrationCode() {
        val currentState: AccountAccessUiState = mutableState.value
        // Three things must hold: a pending attempt, the code screen (which supplies the email
        // used if the failure leads to sign-in), and a complete code with nothing running.
        val attempt: AuthRegistrationAttempt = pendingAttempt ?: return
        val email: String = (currentState.screen as? AccountScreen.RegistrationCode)?.email ?: return
        if (!currentState.isRegistrationCodeComplete() || currentState.isWorking) {
            return
        }
        startAction {
            withWorking {
                confirmRegistrationCode(attempt, currentState, email)
            }
        }
    }

    private suspend fun confirmRegistrationCode(
        attempt: AuthRegistrationAttempt,
        snapshot: AccountAccessUiState,
        pendingEmail: String,
    ) {
        try {
            val setup: AuthRegistrationSetupView = sessionManager.confirmRegistration(
                attempt,
                snapshot.registrationCode,
            )
            // The confirmed attempt returned by the manager replaces the one from the code step.
            // completeRegistration later sends this one.
            pendingAttempt = setup.attempt
            mutableState.update {
                it.copy(
                    screen = AccountScreen.PasswordSetup(setup.email),
                    email = setup.email,
                    registrationCode = "",
                    newPassword = "",
                    newPasswordConfirmation = "",
                    registrationCodeFailureCount = 0,
                    resendRemainingSeconds = 0,
                    feedback = null,
                )
            }
            // The counter was zeroed in the update above. Cancelling the ticker stops countdown
            // work that has no use on the password screen.
            stopResendCooldown()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            if (closeToBoundSignInIfSessionUnavailable(failure)) return
            handleRegistrationFailure(failure, pendingEmail)
        }
    }

    public override fun completeRegistration() {
        val currentState: AccountAccessUiState = mutableState.value
        val attempt: AuthRegistrationAttempt = pendingAttempt ?: return
        val email: String = (currentState.screen as? AccountScreen.PasswordSetup)?.email ?: return
        // canCompleteRegistration gates the new password and its confirmation before anything is
        // sent.
        if (!currentState.canCompleteRegistration || currentState.isWorking) {
            return
        }
        startAction {
            withWorking {
                completeRegistration(attempt, currentState, email)
            }
        }
    }

    private suspend fun completeRegistration(
        attempt: AuthRegistrationAttempt,
        snapshot: AccountAccessUiState,
        address: String,
    ) {
        try {
            val authenticated: AuthSessionView = sessionManager.completeRegistration(
                attempt = attempt,
                password = snapshot.newPassword,
                device = deviceMetadata,
            )
            // Cleared without calling discardRegistration, because the manager has already
            // accepted the attempt.
            pendingAttempt = null
            val toast = successToast(AccountUiMessage.Registered)
            // Entered password and code are wiped so no credentials stay in state after sign-in.
            mutableState.update {
                it.copy(
                    screen = AccountScreen.Authenticated(authenticated),
                    email = authenticated.email,
                    password = "",
                    registrationCode = "",
                    newPassword = "",
                    newPasswordConfirmation = "",
                    rejectedPasswordRequirements = emptySet(),
                    resendRemainingSeconds = 0,
                    feedback = null,
                    toast = toast,
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            if (closeToBoundSignInIfSessionUnavailable(failure)) return
            handleRegistrationFailure(failure, address)
        }
    }

    /**
     * Unlike the other registration actions, this does not check the screen: a pending attempt and
     * an idle state are enough.
     */
    public override fun resendRegistrationCode() {
        val attempt: AuthRegistrationAttempt = pendingAttempt ?: return
        if (mutableState.value.isWorking) {
            return
        }
        startAction {
            withWorking {
                resendRegistrationCode(attempt)
            }
        }
    }

    private suspend fun resendRegistrationCode(attempt: AuthRegistrationAttempt) {
        try {
            sessionManager.resendRegistrationCode(attempt)
            mutableState.update {
                it.copy(
                    feedback = AccountFeedback(
                        AccountUiMessage.Resent,
                        AccountFeedbackStyle.SUCCESS,
                    ),
                    registrationCode = "",
                    registrationCodeFailureCount = 0,
                )
            }
            // A successful resend restarts the full cooldown and resets the failure count. The
            // persistent-invalid hint therefore starts over for the new code.
            startResendCooldown(RESEND_COOLDOWN_SECONDS)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            // Rate-limit and delivery-unavailable errors take the cooldown from the server's
            // retryAfterSeconds: at least 1 second when rate-limited, at least the normal cooldown
            // when delivery is unavailable. Every failure still falls through to show error
            // feedback.
            when (throwable) {
                is AuthTransportException.RateLimited ->
                    startResendCooldown(throwable.retryAfterSeconds.coerceAtLeast(1))
                is AuthTransportException.EmailDeliveryUnavailable ->
                    startResendCooldown(throwable.retryAfterSeconds.coerceAtLeast(RESEND_COOLDOWN_SECONDS))
                else -> reloadAfterSessionError(throwable)
            }
            // Cooldowns from the branch above: RateLimited with retryAfterSeconds 0 counts down
            // from 1, and EmailDeliveryUnavailable counts down from 60 when given 30 and from 90
            // when given 90. The message is set last, so it replaces any feedback a reload wrote.
            setErrorFeedback(throwable)
        }
    }

    public override fun changeRegistrationAddress() {
        val attempt: AuthRegistrationAttempt = pendingAttempt ?: return
        // Read only on the code screen. From PasswordSetup it is null, and the email field is left
        // unchanged.
        val email: String? = (mutableState.value.screen as? AccountScreen.RegistrationCode)?.email
        if (mutableState.value.isWorking) {
            return
        }
        startAction {
            withWorking {
                changeRegistrationAddress(attempt, email)
            }
        }
    }

    private suspend fun changeRegistrationAddress(attempt: AuthRegistrationAttempt, pendingEmail: String?) {
        try {
            sessionManager.abandonRegistration(attempt)
            // Cleared right after abandonRegistration, so the releasePendingAttempt inside
            // returnToEmailEntry finds nothing and does not discard the attempt a second time.
            pendingAttempt = null
            // Copying the address back fills in email entry with the address being changed.
            pendingEmail?.let { email ->
                mutableState.update { it.copy(email = email) }
            }
            returnToEmailEntry(null)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            // If abandoning fails, pendingAttempt is kept and the screen stays, so the user can
            // try again.
            setErrorFeedback(failure)
        }
    }

    public override fun requestLogoutConfirmation() {
        mutableState.update { it.copy(isShowingLogoutConfirmation = true) }
    }

    public override fun dismissLogoutConfirmation() {
        mutableState.update { it.copy(isShowingLogoutConfirmation = false) }
    }

    /**
     * There is no busy check: logout always runs, and startAction cancels any action in progress.
     */
    public override fun confirmLogout() {
        mutableState.update { it.copy(isShowingLogoutConfirmation = false) }
        startAction {
            withWorking {
                runConfirmLogout()
            }
        }
    }

    private suspend fun runConfirmLogout() {
        try {
            sessionManager.logOut()
            // Only the unsubmitted attempt is released here. The screen then becomes bound sign-in
            // with no login requirement and no reason.
            releaseUnsubmittedAttempt()
            val toast = successToast(AccountUiMessage.LoggedOut)
            mutableState.update {
                it.copy(
                    screen = AccountScreen.SignIn(AccountSignInMode.BoundInstallation(false, null)),
                    password = "",
                    feedback = null,
                    toast = toast,
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            setErrorFeedback(failure)
            // The error is shown first. A reload happens only for AuthSessionManagerException and
            // rebuilds the screen from the manager's state; a failed reload replaces this feedback
            // with its own.
            reloadAfterSessionError(failure)
        }
    }

    /**
     * Loading is shown first, so the Unavailable screen does not stay up while the state loads
     * again.
     */
    public override fun retryUnavailableSession() {
        startAction {
            mutableState.update {
                it.copy(
                    screen = AccountScreen.Loading,
                    feedback = null,
                )
            }
            loadStateAndApply()
        }
    }

    public override fun clearFeedback() {
        mutableState.update {
            it.copy(
                feedback = null,
            )
        }
    }

    /**
     * Only the toast with this id is cleared. If a newer toast replaced it before the UI reported
     * it as consumed, the newer one stays.
     */
    public override fun consumeToast(id: Long) {
        mutableState.update {
            if (it.toast?.id == id) {
                it.copy(toast = null)
            } else {
                it
            }
        }
    }

    /**
     * Called outside update lambdas, so nextToastId advances exactly once per toast.
     */
    private fun successToast(message: AccountUiMessage): AccountToast =
        AccountToast(
            id = nextToastId++,
            message = message,
            style = AccountFeedbackStyle.SUCCESS,
        )

    /**
     * Fills in the recovery email from the trimmed sign-in email. A fresh AccountRecoveryUiState
     * is built, so any earlier result or error is dropped.
     */
    public override fun openPasswordRecovery() {
        mutableState.update {
            it.copy(
                recovery = AccountRecoveryUiState(
                    isVisible = true,
                    email = it.email.trim(),
                ),
            )
        }
    }

    public override fun closePasswordRecovery() {
        mutableState.update { it.copy(recovery = AccountRecoveryUiState()) }
    }

    public override fun onRecoveryEmailChanged(value: String) {
        mutableState.update {
            it.copy(recovery = it.recovery.copy(email = value))
        }
    }

    /**
     * Recovery has its own isWorking flag inside recovery rather than the screen-wide one. It
     * still runs through startAction, so starting recovery cancels any other action, and the other
     * way round.
     */
    public override fun submitPasswordRecovery() {
        val recovery: AccountRecoveryUiState = mutableState.value.recovery
        val email: String = recovery.email.trim()
        // An email that is only spaces trims to empty and is ignored. An email still longer than
        // MAXIMUM_EMAIL_LENGTH after trimming is also ignored, with no feedback.
        if (recovery.isWorking || email.isEmpty() || email.length > AccountAccessUiState.MAXIMUM_EMAIL_LENGTH) {
            return
        }
        startAction {
            mutableState.update {
                it.copy(recovery = it.recovery.copy(isWorking = true, errorMessage = null))
            }
            try {
                sessionManager.requestPasswordReset(email = email)
                mutableState.update {
                    it.copy(recovery = it.recovery.copy(didRequestReset = true))
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                mutableState.update {
                    it.copy(recovery = it.recovery.copy(errorMessage = recoveryMessage(exception)))
                }
            } finally {
                // Runs on success, failure and cancellation alike, so the recovery form is
                // unlocked after every outcome.
                mutableState.update {
                    it.copy(recovery = it.recovery.copy(isWorking = false))
                }
            }
        }
    }

    /**
     * Credentials are wiped at once. If an action is running, the releases are skipped so its
     * request is not disturbed. Otherwise both attempts and any pending login are discarded in a
     * coroutine outside actionJob, so a later action does not cancel it.
     */
    public override fun onSurfaceAbandoned() {
        mutableState.update {
            it.copy(
                password = "",
                newPassword = "",
                newPasswordConfirmation = "",
                registrationCode = "",
            )
        }
        if (mutableState.value.isWorking) {
            return
        }
        coroutineScope.launch {
            releaseUnsubmittedAttempt()
            releasePendingAttempt()
            sessionManager.discardPendingLogin()
        }
    }

    /**
     * Any failure other than cancellation shows the Unavailable screen with an error message, and
     * retryUnavailableSession leads back from it.
     */
    private suspend fun loadStateAndApply() {
        try {
            val state: AuthSessionState = sessionManager.loadState()
            apply(state = state)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            mutableState.update {
                it.copy(
                    screen = AccountScreen.Unavailable,
                    feedback = AccountFeedback(
                        message = errorMessage(exception),
                        style = AccountFeedbackStyle.ERROR,
                    ),
                )
            }
        }
    }

    /**
     * Maps the manager's session state onto a screen. The checks of the current screen and
     * pendingAttempt keep registration steps that exist only in memory from being overwritten.
     */
    private fun apply(state: AuthSessionState) {
        when (state) {
            is AuthSessionState.SignedOut -> {
                mutableState.update { current ->
                    val temporaryAdmissionScreen: Boolean = current.screen.keepsInMemoryAdmissionStep()
                    // With canRegister true, a user on RegistrationStart stays there, while one on
                    // Authenticated moves to EmailEntry. With canRegister false, every screen
                    // becomes bound sign-in without a login requirement.
                    val nextScreen: AccountScreen = if (state.canRegister) {
                        if (temporaryAdmissionScreen) {
                            current.screen
                        } else {
                            AccountScreen.EmailEntry
                        }
                    } else {
                        AccountScreen.SignIn(AccountSignInMode.BoundInstallation(requiresLogin = false))
                    }
                    current.copy(screen = nextScreen)
                }
            }

            is AuthSessionState.RequiresLogin -> {
                // apply is not a suspend function, so the release runs in its own coroutine,
                // outside actionJob.
                coroutineScope.launch {
                    releaseUnsubmittedAttempt()
                }
                mutableState.update {
                    it.copy(
                        screen = AccountScreen.SignIn(
                            mode = AccountSignInMode.BoundInstallation(
                                requiresLogin = true,
                                reason = state.reason,
                            ),
                        ),
                    )
                }
            }

            is AuthSessionState.Authenticated -> {
                coroutineScope.launch {
                    releaseUnsubmittedAttempt()
                }
                mutableState.update {
                    it.copy(
                        screen = AccountScreen.Authenticated(state.session),
                        email = state.session.email,
                        password = "",
                    )
                }
            }

            is AuthSessionState.RegistrationPendingConfirmation -> {
                // Skipped only when PasswordSetup is showing and the stored attempt equals the
                // manager's pending one. Any other screen or attempt is moved to code entry, so a
                // reload after a confirmed code does not undo password setup.
                if (mutableState.value.screen !is AccountScreen.PasswordSetup ||
                    pendingAttempt != state.pending.attempt
                ) {
                    pendingAttempt = state.pending.attempt
                    // The typed code is kept only when the code screen already shows the same
                    // address; otherwise it is emptied.
                    mutableState.update { current ->
                        val sameEmail: Boolean =
                            (current.screen as? AccountScreen.RegistrationCode)?.email ==
                                state.pending.email
                        current.copy(
                            screen = AccountScreen.RegistrationCode(state.pending.email),
                            email = state.pending.email,
                            registrationCode = if (sameEmail) current.registrationCode else "",
                            registrationCodeFailureCount = state.pending.codeFailureCount,
                        )
                    }
                }
            }
        }
    }

    /**
     * There is no else branch, so a new AccountScreen type fails to compile here until it is
     * classified. PasswordSetup counts only while a pending attempt exists.
     */
    private fun AccountScreen.keepsInMemoryAdmissionStep(): Boolean =
        when (this) {
            is AccountScreen.RegistrationStart -> true
            is AccountScreen.PasswordSetup -> pendingAttempt != null
            is AccountScreen.SignIn -> mode is AccountSignInMode.AfterEmailCheck
            is AccountScreen.Authenticated,
            AccountScreen.EmailEntry,
            AccountScreen.Loading,
            is AccountScreen.RegistrationCode,
            AccountScreen.Unavailable,
            -> false
        }

    /**
     * Only session-manager failures trigger a reload; transport failures leave the screen as it
     * is.
     */
    private suspend fun reloadAfterSessionError(failure: Exception) {
        if (failure !is AuthSessionManagerException) {
            return
        }
        loadStateAndApply()
    }

    private suspend fun handleRegistrationFailure(
        failure: Exception,
        returnEmail: String,
    ) {
        // route() chooses the branch, and this method applies it with the address the user would
        // return to.
        when (route(failure)) {
            AccountRegistrationFailureRoute.BOUND_SIGN_IN -> moveToBoundSignInAfterRegistrationRefusal()
            AccountRegistrationFailureRoute.SIGN_IN -> moveToSignInAfterConflict(email = returnEmail)
            AccountRegistrationFailureRoute.RESTART_FROM_EMAIL -> returnToEmailEntry(
                feedback = AccountFeedback(
                    message = AccountUiMessage.SetupStale,
                    style = AccountFeedbackStyle.WARNING,
                ),
            )

            AccountRegistrationFailureRoute.STAY -> {
                // Both state changes come before setErrorFeedback because errorMessage reads them.
                // The highlights set PasswordPolicy.hasHighlight. The count compared with
                // CODE_FAILURE_HINT_THRESHOLD is the one after the increment, so the third failure
                // is compared as 3.
                if (failure is AuthTransportException.PasswordPolicyViolation) {
                    val requirements: Set<AccountPasswordPolicy.Requirement> =
                        AccountPasswordPolicy.requirementsFromServerDetails(failure.requirements)
                    mutableState.update { it.copy(rejectedPasswordRequirements = requirements) }
                }
                if (failure is AuthTransportException.RegistrationCodeInvalid) {
                    mutableState.update {
                        it.copy(registrationCodeFailureCount = it.registrationCodeFailureCount + 1)
                    }
                }
                setErrorFeedback(failure)
            }
        }
    }

    /**
     * Keeps the conflicting address so the user can sign in with it, and clears every registration
     * field and the cooldown.
     */
    private suspend fun moveToSignInAfterConflict(email: String) {
        releaseUnsubmittedAttempt()
        releasePendingAttempt()
        stopResendCooldown()
        mutableState.update {
            it.copy(
                screen = AccountScreen.SignIn(AccountSignInMode.AfterEmailCheck),
                email = email,
                password = "",
                newPassword = "",
                newPasswordConfirmation = "",
                rejectedPasswordRequirements = emptySet(),
                registrationCode = "",
                registrationCodeFailureCount = 0,
                resendRemainingSeconds = 0,
                feedback = AccountFeedback(
                    message = AccountUiMessage.EmailTaken,
                    style = AccountFeedbackStyle.WARNING,
                ),
            )
        }
    }

    /**
     * Same reset as the conflict path, except that the email is cleared too and the sign-in mode
     * is bound installation.
     */
    private suspend fun moveToBoundSignInAfterRegistrationRefusal() {
        releaseUnsubmittedAttempt()
        releasePendingAttempt()
        stopResendCooldown()
        mutableState.update {
            it.copy(
                screen = AccountScreen.SignIn(AccountSignInMode.BoundInstallation(requiresLogin = false)),
                email = "",
                password = "",
                newPassword = "",
                newPasswordConfirmation = "",
                rejectedPasswordRequirements = emptySet(),
                registrationCode = "",
                registrationCodeFailureCount = 0,
                resendRemainingSeconds = 0,
                feedback = AccountFeedback(
                    message = AccountUiMessage.RegistrationUnavailableForBoundInstallation,
                    style = AccountFeedbackStyle.WARNING,
                ),
            )
        }
    }

    /**
     * Returns true only after it has released both attempts, stopped the cooldown and shown bound
     * sign-in with a login requirement. The caller must not show its own error after that.
     */
    private suspend fun closeToBoundSignInIfSessionUnavailable(failure: Exception): Boolean {
        val sessionFailure: AuthSessionManagerException =
            failure as? AuthSessionManagerException ?: return false
        val kind: AuthSessionManagerException.Kind =
            sessionFailure.kind ?: return false
        if (kind != AuthSessionManagerException.Kind.REQUIRES_LOGIN &&
            kind != AuthSessionManagerException.Kind.SIGNED_OUT
        ) {
            return false
        }
        releaseUnsubmittedAttempt()
        releasePendingAttempt()
        stopResendCooldown()
        mutableState.update {
            it.copy(
                screen = AccountScreen.SignIn(AccountSignInMode.BoundInstallation(requiresLogin = true)),
                password = "",
                newPassword = "",
                newPasswordConfirmation = "",
                rejectedPasswordRequirements = emptySet(),
                registrationCode = "",
                registrationCodeFailureCount = 0,
                resendRemainingSeconds = 0,
            )
        }
        return true
    }

    /**
     * Also discards any pending login, so email entry starts without registration or sign-in
     * leftovers. A null feedback clears any message that was shown.
     */
    private suspend fun returnToEmailEntry(feedback: AccountFeedback?) {
        releaseUnsubmittedAttempt()
        releasePendingAttempt()
        stopResendCooldown()
        sessionManager.discardPendingLogin()
        mutableState.update {
            it.copy(
                screen = AccountScreen.EmailEntry,
                registrationCode = "",
                password = "",
                newPassword = "",
                newPasswordConfirmation = "",
                rejectedPasswordRequirements = emptySet(),
                registrationCodeFailureCount = 0,
                resendRemainingSeconds = 0,
                feedback = feedback,
            )
        }
    }

    /**
     * The field is set to null before the suspending discard, so a caller reading it afterwards
     * returns early instead of discarding the same attempt twice.
     */
    private suspend fun releaseUnsubmittedAttempt() {
        val attempt: AuthRegistrationAttempt = registrationAttempt ?: return
        registrationAttempt = null
        sessionManager.discardRegistration(attempt)
    }

    /**
     * Same pattern as releaseUnsubmittedAttempt, for the submitted or confirmed attempt.
     */
    private suspend fun releasePendingAttempt() {
        val attempt: AuthRegistrationAttempt = pendingAttempt ?: return
        pendingAttempt = null
        sessionManager.discardRegistration(attempt)
    }

    private fun setErrorFeedback(failure: Exception) {
        mutableState.update {
            it.copy(
                feedback = AccountFeedback(
                    message = errorMessage(failure),
                    style = AccountFeedbackStyle.ERROR,
                ),
            )
        }
    }

    /**
     * The message depends on the current state as well as the failure. InvalidCredentials and
     * DeviceConflict get registration messages on PasswordSetup. Branch order matters: the bare
     * AuthTransportException branch catches every transport subtype not listed above it.
     */
    private fun errorMessage(failure: Exception): AccountUiMessage =
        when (failure) {
            is AuthTransportException.InvalidRequest -> when (failure.error) {
                AuthRequestValidationError.LOGIN_PASSWORD_LENGTH,
                AuthRequestValidationError.PASSWORD_LENGTH,
                -> AccountUiMessage.PasswordLength

                AuthRequestValidationError.EMAIL_LENGTH -> AccountUiMessage.CheckEmail
                AuthRequestValidationError.REGISTRATION_CODE_FORMAT -> AccountUiMessage.CodeFormat
                else -> AccountUiMessage.CheckInput
            }

            is AuthTransportException.InvalidCredentials -> {
                if (mutableState.value.screen is AccountScreen.PasswordSetup) {
                    AccountUiMessage.LoginAfterRegister
                } else {
                    AccountUiMessage.InvalidCredentials
                }
            }

            is AuthTransportException.RateLimited -> AccountUiMessage.RateLimited(
                failure.retryAfterSeconds
            )

            is AuthTransportException.EmailDeliveryUnavailable -> AccountUiMessage.EmailDeliveryUnavailable(
                failure.retryAfterSeconds
            )

            is AuthTransportException.Unauthorized -> AccountUiMessage.Unauthorized
            is AuthTransportException.IdempotencyKeyReused -> AccountUiMessage.Idempotency
            is AuthTransportException.DeviceConflict -> {
                if (mutableState.value.screen is AccountScreen.PasswordSetup) {
                    AccountUiMessage.DeviceConflictRegistration
                } else {
                    AccountUiMessage.DeviceConflict
                }
            }

            is AuthTransportException.EmailAlreadyRegistered -> AccountUiMessage.EmailTaken

            is AuthTransportException.PasswordPolicyViolation -> AccountUiMessage.PasswordPolicy(
                hasHighlight = mutableState.value.rejectedPasswordRequirements.isNotEmpty(),
            )

            is AuthTransportException.PasswordTooCommon -> AccountUiMessage.PasswordTooCommon
            is AuthTransportException.RegistrationCodeInvalid -> {
                if (mutableState.value.registrationCodeFailureCount >= AccountAccessUiState.CODE_FAILURE_HINT_THRESHOLD) {
                    AccountUiMessage.CodeInvalidPersistent
                } else {
                    AccountUiMessage.CodeInvalid
                }
            }

            is AuthTransportException.RegistrationSetupTokenInvalid -> AccountUiMessage.SetupStale
            is AuthTransportException.ValidationFailed -> AccountUiMessage.ValidationFailed
            is AuthTransportException.Transport -> AccountUiMessage.TransportFailure
            is AuthTransportException -> AccountUiMessage.ServiceUnavailable
            is AuthSessionManagerException -> when (failure.kind) {
                AuthSessionManagerException.Kind.REGISTRATION_UNAVAILABLE_FOR_BOUND_INSTALLATION -> AccountUiMessage.RegistrationUnavailableForBoundInstallation
                AuthSessionManagerException.Kind.REQUIRES_LOGIN,
                AuthSessionManagerException.Kind.SIGNED_OUT,
                -> AccountUiMessage.RequiresLogin

                AuthSessionManagerException.Kind.ALREADY_AUTHENTICATED -> AccountUiMessage.AlreadyAuthenticated

                // These session-manager kinds all lead to the same SessionChanged message.
                AuthSessionManagerException.Kind.INVALID_SESSION_RESPONSE,
                AuthSessionManagerException.Kind.OPERATION_SUPERSEDED,
                AuthSessionManagerException.Kind.BINDING_MISMATCH,
                AuthSessionManagerException.Kind.GENERATION_OVERFLOW,
                AuthSessionManagerException.Kind.SESSION_TRANSITION_IN_PROGRESS,
                -> AccountUiMessage.SessionChanged

                // These attempt-related kinds share RegistrationFailed. route() separately sends
                // three of them back to email entry.
                AuthSessionManagerException.Kind.REGISTRATION_ATTEMPT_NOT_FOUND,
                AuthSessionManagerException.Kind.REGISTRATION_NOT_SUBMITTED,
                AuthSessionManagerException.Kind.REGISTRATION_NOT_CONFIRMED,
                AuthSessionManagerException.Kind.INVALID_REGISTRATION_RESPONSE,
                -> AccountUiMessage.RegistrationFailed
            }

            is AuthCredentialVaultException -> AccountUiMessage.VaultUnavailable
            else -> AccountUiMessage.Generic
        }

    /**
     * A narrower mapping for recovery: an invalid request and a failed validation both ask the
     * user to check the email.
     */
    private fun recoveryMessage(failure: Exception): AccountUiMessage =
        when (failure) {
            is AuthTransportException.InvalidRequest,
            is AuthTransportException.ValidationFailed,
            -> AccountUiMessage.CheckEmail

            is AuthTransportException.RateLimited -> AccountUiMessage.RateLimited(
                failure.retryAfterSeconds
            )

            is AuthTransportException.EmailDeliveryUnavailable -> AccountUiMessage.EmailDeliveryUnavailable(
                failure.retryAfterSeconds
            )

            is AuthTransportException.Transport -> AccountUiMessage.TransportFailure
            is AuthTransportException -> AccountUiMessage.ServiceUnavailable
            else -> AccountUiMessage.Generic
        }

    /**
     * Cancelling first means the newest action wins. The cancelled worker sees
     * CancellationException, which each worker rethrows.
     */
    private fun startAction(operation: suspend () -> Unit) {
        actionJob?.cancel()
        actionJob = coroutineScope.launch {
            operation()
        }
    }

    /**
     * Old feedback is cleared when a new request starts. The finally block resets isWorking on
     * success, failure or cancellation.
     */
    private suspend fun withWorking(block: suspend () -> Unit) {
        mutableState.update {
            it.copy(
                isWorking = true,
                feedback = null,
            )
        }
        try {
            block()
        } finally {
            mutableState.update { it.copy(isWorking = false) }
        }
    }

    /**
     * Negative values become 0, which clears the counter without starting a ticker. For 3, the
     * counter goes 3→2→1→0 about one second apart, then the loop ends.
     */
    private fun startResendCooldown(seconds: Int) {
        resendCooldownJob?.cancel()
        val safeSeconds: Int = seconds.coerceAtLeast(0)
        mutableState.update { it.copy(resendRemainingSeconds = safeSeconds) }
        if (safeSeconds <= 0) {
            return
        }
        resendCooldownJob = coroutineScope.launch {
            // The loop reads the state on every pass, so a writer that sets the counter to 0 ends
            // it after the current delay.
            while (mutableState.value.resendRemainingSeconds > 0) {
                delay(timeMillis = 1_000L)
                mutableState.update {
                    it.copy(
                        resendRemainingSeconds = (it.resendRemainingSeconds - 1).coerceAtLeast(0),
                    )
                }
            }
        }
    }

    /**
     * Only cancels the ticker. Callers set resendRemainingSeconds to 0 in their own state updates.
     */
    private fun stopResendCooldown() {
        resendCooldownJob?.cancel()
        resendCooldownJob = null
    }

    /**
     * Where a registration failure leads: chosen by route and carried out by
     * handleRegistrationFailure.
     */
    public enum class AccountRegistrationFailureRoute {
        BOUND_SIGN_IN,
        RESTART_FROM_EMAIL,
        SIGN_IN,
        STAY,
    }

    public companion object {
        /**
         * A pure mapping. EmailAlreadyRegistered leads to SIGN_IN. An invalid setup token, or an
         * attempt that is missing, not submitted or not confirmed, restarts from email. A bound
         * installation that refuses registration leads to BOUND_SIGN_IN, and anything else stays.
         */
        public fun route(failure: Throwable): AccountRegistrationFailureRoute =
            when (failure) {
                is AuthTransportException.EmailAlreadyRegistered -> AccountRegistrationFailureRoute.SIGN_IN
                is AuthTransportException.RegistrationSetupTokenInvalid -> AccountRegistrationFailureRoute.RESTART_FROM_EMAIL
                is AuthSessionManagerException -> when (failure.kind) {
                    AuthSessionManagerException.Kind.REGISTRATION_UNAVAILABLE_FOR_BOUND_INSTALLATION -> AccountRegistrationFailureRoute.BOUND_SIGN_IN
                    AuthSessionManagerException.Kind.REGISTRATION_ATTEMPT_NOT_FOUND,
                    AuthSessionManagerException.Kind.REGISTRATION_NOT_SUBMITTED,
                    AuthSessionManagerException.Kind.REGISTRATION_NOT_CONFIRMED,
                    -> AccountRegistrationFailureRoute.RESTART_FROM_EMAIL

                    else -> AccountRegistrationFailureRoute.STAY
                }

                else -> AccountRegistrationFailureRoute.STAY
            }

        /**
         * The normal wait between resends, and the minimum wait after EmailDeliveryUnavailable.
         */
        public const val RESEND_COOLDOWN_SECONDS: Int = 60
    }
}
