/*
 * Exposes account-deletion recovery to the UI by forwarding each state flow and action unchanged
 * to one state holder. The holder is built from the executor and viewModelScope, so its coroutines
 * are cancelled when the ViewModel is cleared. Callers supply the executor through the companion
 * factory, because the constructor takes an argument.
 */
package app.velvitix.feature.account.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.velvitix.core.auth.deletion.AccountDeletionExecutor

import kotlinx.coroutines.flow.StateFlow

class AccountDeletionRecoveryViewModel(
    executor: AccountDeletionExecutor,
) : ViewModel(), AccountDeletionRecoveryPresenter {
    private val stateHolder = AccountDeletionRecoveryStateHolder(executor, viewModelScope)

    override val recoveryState: StateFlow<AccountDeletionRecoveryState> = stateHolder.recoveryState

    override val lastFailure: StateFlow<AccountDeletionRecoveryFailureNote?> = stateHolder.lastFailure

    override val hasDeferredRequest: StateFlow<Boolean> = stateHolder.hasDeferredRequest

    override fun revalidate() = stateHolder.revalidate()

    override fun resume(currentPassword: String?) = stateHolder.resume(currentPassword)

    override fun retry() = stateHolder.retry()

    override fun discardPreCommitIntent() = stateHolder.discardPreCommitIntent()

    override fun deferDecision() = stateHolder.deferDecision()

    override fun resumeDeferredDecision() = stateHolder.resumeDeferredDecision()

    override fun acknowledgeRestart() = stateHolder.acknowledgeRestart()

    companion object {
        fun factory(executor: AccountDeletionExecutor): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // isAssignableFrom lets a request for this class or any of its supertypes
                    // through. Any other class makes require throw IllegalArgumentException.
                    require(modelClass.isAssignableFrom(AccountDeletionRecoveryViewModel::class.java)) {
                        "Unexpected ViewModel class $modelClass"
                    }
                    // Erasure leaves this cast unchecked at runtime, but the require above ensures
                    // T can hold this instance.
                    @Suppress("UNCHECKED_CAST")
                    return AccountDeletionRecoveryViewModel(executor) as T
                }
            }
    }
}
