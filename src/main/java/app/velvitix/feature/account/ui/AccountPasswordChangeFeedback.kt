package app.velvitix.feature.account.ui

/**
 * A password-change message together with the style it is shown in.
 */
data class AccountPasswordChangeFeedback(
    val message: AccountPasswordChangeMessage,
    val style: AccountFeedbackStyle = AccountFeedbackStyle.ERROR,
)
