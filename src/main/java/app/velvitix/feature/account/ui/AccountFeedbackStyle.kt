/*
 * Severity levels that choose how an account feedback message is presented.
 */
package app.velvitix.feature.account.ui

enum class AccountFeedbackStyle {
    SUCCESS,
    WARNING,
    ERROR,
}
