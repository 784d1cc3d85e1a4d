/*
 * Immutable state for the account access screens, with derived properties that decide whether the
 * email, sign-in and registration actions can proceed.
 */
package app.velvitix.feature.account.ui

import app.velvitix.core.auth.password.AccountPasswordPolicy

data class AccountAccessUiState(
    val screen: AccountScreen = AccountScreen.Loading,
    val email: String = "",
    val password: String = "",
    val newPassword: String = "",
    val newPasswordConfirmation: String = "",
    val rejectedPasswordRequirements: Set<AccountPasswordPolicy.Requirement> = emptySet(),
    val registrationCode: String = "",
    val registrationCodeFailureCount: Int = 0,
    val resendRemainingSeconds: Int = 0,
    val feedback: AccountFeedback? = null,
    val toast: AccountToast? = null,
    val isWorking: Boolean = false,
    val isShowingLogoutConfirmation: Boolean = false,
    val recovery: AccountRecoveryUiState = AccountRecoveryUiState(),
) {
    /**
     * Length is checked on the trimmed text, so 320 characters plus surrounding spaces still
     * passes.
     */
    val canContinueWithEmail: Boolean get() = email.isNotBlank() && email.trim().length <= MAXIMUM_EMAIL_LENGTH
    /**
     * Email is also required only on a SignIn screen in BoundInstallation mode; otherwise any
     * non-empty password, even spaces, is enough.
     */
    val canSignIn: Boolean get() = if ((screen as? AccountScreen.SignIn)?.mode is AccountSignInMode.BoundInstallation) {
        email.isNotBlank() && password.isNotEmpty()
    } else {
        password.isNotEmpty()
    }
    /**
     * Re-evaluated against the policy on every read rather than stored.
     */
    val passwordEvaluation: AccountPasswordPolicy.Evaluation get() = AccountPasswordPolicy.evaluate(newPassword)
    val canCompleteRegistration: Boolean get() = passwordEvaluation.meetsPolicy && newPasswordConfirmation == newPassword

    /**
     * Exactly six ASCII digits: "123456" passes, while "12345a" or "12345" fail.
     */
    fun isRegistrationCodeComplete(): Boolean = registrationCode.length == REGISTRATION_CODE_LENGTH &&
        registrationCode.all { character -> character in '0'..'9' }

    companion object {
        const val MAXIMUM_EMAIL_LENGTH = 320

        const val REGISTRATION_CODE_LENGTH = 6

        const val CODE_FAILURE_HINT_THRESHOLD = 3
    }
}
