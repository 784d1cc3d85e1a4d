/*
 * Holds the password-change form's entered values, rejection flags, retry countdown, progress flag
 * and one-off feedback and success values. It derives from these whether the new password repeats
 * the current one and whether the form may be submitted.
 */
package app.velvitix.feature.account.ui

import app.velvitix.core.auth.password.AccountPasswordPolicy

data class AccountPasswordChangeUiState(
    val email: String = "",
    val currentPassword: String = "",
    val newPassword: String = "",
    val newPasswordConfirmation: String = "",
    val rejectedRequirements: Set<AccountPasswordPolicy.Requirement> = emptySet(),
    val isCurrentPasswordRejected: Boolean = false,
    val retryRemainingSeconds: Int = 0,
    val isWorking: Boolean = false,
    val feedback: AccountPasswordChangeFeedback? = null,
    val success: AccountPasswordChangeSuccess? = null,
) {
    /**
     * An empty new password never counts as a repeat, even when the current password is empty too.
     */
    val repeatsCurrentPassword: Boolean
        get() = newPassword.isNotEmpty() && newPassword == currentPassword

    /**
     * Every condition must hold, so any one blocks submission; for example, retryRemainingSeconds
     * of 5 keeps the form disabled until the countdown reaches 0.
     */
    val canSubmit: Boolean
        get() = currentPassword.isNotEmpty() &&
            AccountPasswordPolicy.evaluate(newPassword).meetsPolicy &&
            newPassword == newPasswordConfirmation &&
            !repeatsCurrentPassword &&
            !isWorking &&
            retryRemainingSeconds <= 0

    /**
     * Prints only isWorking and retryRemainingSeconds, so the email and the three password fields
     * stay out of logs.
     */
    override fun toString(): String =
        "AccountPasswordChangeUiState(<redacted>, isWorking=$isWorking, retryRemainingSeconds=$retryRemainingSeconds)"
}
