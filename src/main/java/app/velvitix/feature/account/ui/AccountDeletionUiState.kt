/*
 * Holds the immutable screen state for the account-deletion flow. Its derived flags block
 * interaction while an export, a document pick or a deletion is running.
 */
package app.velvitix.feature.account.ui

import app.velvitix.core.auth.deletion.AccountDeletionPasswordPolicy

data class AccountDeletionUiState(
    val step: AccountDeletionStep = AccountDeletionStep.INTRO,
    val confirmCountdown: Int = CONFIRM_DELAY_SECONDS,
    val isExportReviewed: Boolean = false,
    val exportCompletedAtEpochMillis: Long? = null,
    val password: String = "",
    val isExporting: Boolean = false,
    val isAwaitingDocumentResult: Boolean = false,
    val isDeleting: Boolean = false,
    val feedback: AccountDeletionFeedback? = null,
    val isShowingSkipConfirmation: Boolean = false,
    val exportEffect: AccountDeletionExportEffect? = null,
) {
    val isBusy: Boolean
        get() = isExporting || isDeleting || isAwaitingDocumentResult

    /**
     * Counts Unicode code points, not UTF-16 chars, before checking the policy's allowed count.
     * For example, a single emoji stored as two chars counts as 1.
     */
    val canRequestDeletion: Boolean
        get() = isExportReviewed && !isBusy && password.codePointCount(0, password.length) in AccountDeletionPasswordPolicy.allowedCodePointCount

    companion object {
        const val CONFIRM_DELAY_SECONDS: Int = 5
    }
}
