/*
 * Holds the recovery panel's visibility, email, progress, reset-request outcome and optional error
 * message.
 */
package app.velvitix.feature.account.ui

data class AccountRecoveryUiState(
    val isVisible: Boolean = false,
    val email: String = "",
    val isWorking: Boolean = false,
    val didRequestReset: Boolean = false,
    val errorMessage: AccountUiMessage? = null,
)
