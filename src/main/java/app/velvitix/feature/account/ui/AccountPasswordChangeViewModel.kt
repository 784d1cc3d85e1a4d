/*
 * Android ViewModel that passes every presenter call and its state stream straight to an
 * AccountPasswordChangeStateHolder and adds no logic of its own. The holder runs on
 * viewModelScope, so its coroutines are cancelled when the ViewModel is cleared. The companion
 * factory lets callers build the ViewModel with an AuthSessionManager, because the default
 * provider cannot supply constructor arguments.
 */
package app.velvitix.feature.account.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.velvitix.core.auth.session.AuthSessionManager

import kotlinx.coroutines.flow.StateFlow

class AccountPasswordChangeViewModel(
    sessionManager: AuthSessionManager,
) : ViewModel(),
    AccountPasswordChangePresenter {
    /**
     * Created once per ViewModel, so the form state survives configuration changes for as long as
     * the ViewModel lives.
     */
    private val stateHolder: AccountPasswordChangeStateHolder =
        AccountPasswordChangeStateHolder(
            sessionManager = sessionManager,
            coroutineScope = viewModelScope,
        )

    /**
     * The same flow instance as the holder's, so collectors see every state the holder emits.
     */
    override val passwordChangeState: StateFlow<AccountPasswordChangeUiState> = stateHolder.passwordChangeState

    override fun load() = stateHolder.load()

    override fun onCurrentPasswordChanged(value: String) = stateHolder.onCurrentPasswordChanged(value)

    override fun onNewPasswordChanged(value: String) = stateHolder.onNewPasswordChanged(value)

    override fun onNewPasswordConfirmationChanged(value: String) = stateHolder.onNewPasswordConfirmationChanged(value)

    override fun changePassword() = stateHolder.changePassword()

    override fun consumeSuccess(id: Long) = stateHolder.consumeSuccess(id)

    override fun onSurfaceAbandoned() = stateHolder.onSurfaceAbandoned()

    companion object {
        fun factory(sessionManager: AuthSessionManager): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Throws IllegalArgumentException for an unrelated class; a supertype such as
                    // ViewModel itself still passes.
                    require(modelClass.isAssignableFrom(AccountPasswordChangeViewModel::class.java)) {
                        "Unexpected ViewModel class $modelClass"
                    }
                    // The unchecked cast is covered by the assignability check above.
                    return AccountPasswordChangeViewModel(sessionManager) as T
                }
            }
    }
}
