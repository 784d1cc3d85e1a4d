/*
 * A function object that forwards each password edit to the presenter's onPasswordChanged.
 */
package app.velvitix.feature.account.ui

internal class PasswordChangedHandler(
    private val presenter: AccountDeletionPresenter,
) : (String) -> Unit {
    override fun invoke(password: String) {
        presenter.onPasswordChanged(password)
    }
}
