/*
 * A parameterless function object that forwards each call to presenter.requestDeletion.
 */
package app.velvitix.feature.account.ui

internal class RequestDeletionHandler(
    private val presenter: AccountDeletionPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.requestDeletion()
    }
}
