/*
 * Exposes password change state as a StateFlow and takes field edits, the submit action, success
 * acknowledgement by id and abandonment of the surface.
 */
package app.velvitix.feature.account.ui

import kotlinx.coroutines.flow.StateFlow

interface AccountPasswordChangePresenter {
    val passwordChangeState: StateFlow<AccountPasswordChangeUiState>
    fun load()
    fun onCurrentPasswordChanged(value: String)
    fun onNewPasswordChanged(value: String)
    fun onNewPasswordConfirmationChanged(value: String)
    fun changePassword()
    fun consumeSuccess(id: Long)
    fun onSurfaceAbandoned()
}
