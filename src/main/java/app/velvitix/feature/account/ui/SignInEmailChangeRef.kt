/*
 * Forwards strings from this one-argument callback to onEmailChanged on the bound presenter, one
 * call per invoke.
 */
package app.velvitix.feature.account.ui

private class SignInEmailChangeRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    AccountAccessPresenter::class.java,
    "onEmailChanged",
    "onEmailChanged(Ljava/lang/String;)V",
    0,
), kotlin.jvm.functions.Function1<String, Unit> {
    /**
     * The string passes through unchanged.
     */
    override fun invoke(p1: String) {
        (receiver as AccountAccessPresenter).onEmailChanged(p1)
    }
}
