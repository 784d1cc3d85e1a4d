/*
 * The three steps of the deletion flow, declared as intro, backup, confirm.
 */
package app.velvitix.feature.account.ui

enum class AccountDeletionStep {
    INTRO,
    BACKUP,
    CONFIRM,
}
