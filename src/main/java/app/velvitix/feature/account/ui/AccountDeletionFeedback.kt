/*
 * Pairs an account deletion message with the feedback style used to show it.
 */
package app.velvitix.feature.account.ui

data class AccountDeletionFeedback(
    val message: AccountDeletionMessage,
    val style: AccountFeedbackStyle,
)
