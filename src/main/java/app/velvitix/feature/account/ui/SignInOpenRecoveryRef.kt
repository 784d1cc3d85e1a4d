/*
 * Binds a presenter so that invoking this zero-argument function calls openPasswordRecovery on it.
 */
package app.velvitix.feature.account.ui

private class SignInOpenRecoveryRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    AccountAccessPresenter::class.java,
    "openPasswordRecovery",
    "openPasswordRecovery()V",
    0,
), kotlin.jvm.functions.Function0<Unit> {
    /**
     * The receiver is fixed at construction, so all invokes reach one presenter.
     */
    override fun invoke() {
        (receiver as AccountAccessPresenter).openPasswordRecovery()
    }
}
