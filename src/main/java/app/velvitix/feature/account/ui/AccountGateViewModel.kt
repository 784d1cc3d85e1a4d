/*
 * Exposes the account gate to Android UI as a ViewModel and forwards its state and both actions to
 * a state holder. The holder runs on viewModelScope, so its pending work is cancelled when the
 * ViewModel is cleared.
 */
package app.velvitix.feature.account.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.velvitix.core.auth.session.AuthSessionManager

import kotlinx.coroutines.flow.StateFlow

class AccountGateViewModel(
    sessionManager: AuthSessionManager,
) : ViewModel(), AccountGatePresenter {
    private val stateHolder = AccountGateStateHolder(sessionManager, viewModelScope)

    override val gateState: StateFlow<AccountGateState> = stateHolder.gateState

    override fun revalidate() {
        stateHolder.revalidate()
    }

    override fun resetUnreadableSession() {
        stateHolder.resetUnreadableSession()
    }

    companion object {
        fun factory(sessionManager: AuthSessionManager): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // The factory builds only this ViewModel. A request for an unrelated class
                    // fails here instead of producing a wrongly typed object.
                    require(modelClass.isAssignableFrom(AccountGateViewModel::class.java)) {
                        "Unexpected ViewModel class $modelClass"
                    }
                    // The cast is unchecked but holds, because the check above ensured T is a
                    // supertype of this class.
                    return AccountGateViewModel(sessionManager) as T
                }
            }
    }
}
