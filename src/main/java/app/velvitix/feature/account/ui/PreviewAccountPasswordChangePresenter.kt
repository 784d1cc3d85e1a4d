/*
 * Gives previews a password-change screen held in one fixed state with a sample e-mail and the
 * remaining fields at their defaults; every input and action returns Unit.
 */
package app.velvitix.feature.account.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object PreviewAccountPasswordChangePresenter : AccountPasswordChangePresenter {
    override val passwordChangeState: StateFlow<AccountPasswordChangeUiState> = MutableStateFlow(
        AccountPasswordChangeUiState(email = "master@example.com"),
    )

    override fun load() = Unit

    override fun onCurrentPasswordChanged(value: String) = Unit

    override fun onNewPasswordChanged(value: String) = Unit

    override fun onNewPasswordConfirmationChanged(value: String) = Unit

    override fun changePassword() = Unit

    /**
     * Any success id is accepted and dropped, since no success is ever produced.
     */
    override fun consumeSuccess(id: Long) = Unit

    override fun onSurfaceAbandoned() = Unit
}
