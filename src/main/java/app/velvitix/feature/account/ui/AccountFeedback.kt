/*
 * Pairs a user-facing account message with the style used to show it.
 */
package app.velvitix.feature.account.ui

data class AccountFeedback(
    val message: AccountUiMessage,
    val style: AccountFeedbackStyle,
)
