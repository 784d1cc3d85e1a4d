package app.velvitix.feature.account.ui

import androidx.compose.runtime.Stable
import kotlinx.coroutines.flow.StateFlow

@Stable
interface AccountDeletionRecoveryPresenter {
    val recoveryState: StateFlow<AccountDeletionRecoveryState>
    val hasDeferredRequest: StateFlow<Boolean>
    /** Latest recovery failure, if any. */
    val lastFailure: StateFlow<AccountDeletionRecoveryFailureNote?>

    /**
     * currentPassword is nullable, so callers may resume without supplying a password.
     */
    fun resume(currentPassword: String?)

    fun retry()

    /** Revalidates an already saved request. */
    fun revalidate()

    fun acknowledgeRestart()

    fun deferDecision()

    fun resumeDeferredDecision()

    /** Discards a request that has not been committed yet. */
    fun discardPreCommitIntent()
}
