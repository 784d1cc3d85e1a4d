/*
 * Hands each string given to this one-argument function to onPasswordChanged on the bound
 * presenter.
 */
package app.velvitix.feature.account.ui

private class SignInPasswordChangeRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    AccountAccessPresenter::class.java,
    "onPasswordChanged",
    "onPasswordChanged(Ljava/lang/String;)V",
    0,
), kotlin.jvm.functions.Function1<String, Unit> {
    /**
     * This wrapper does not copy or mask the text.
     */
    override fun invoke(p1: String) {
        (receiver as AccountAccessPresenter).onPasswordChanged(p1)
    }
}
