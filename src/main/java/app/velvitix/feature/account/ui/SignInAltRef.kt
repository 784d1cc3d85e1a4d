/*
 * Runs signIn on the presenter captured at construction each time this no-argument function is
 * invoked.
 */
package app.velvitix.feature.account.ui

private class SignInAltRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    AccountAccessPresenter::class.java,
    "signIn",
    "signIn()V",
    0,
), kotlin.jvm.functions.Function0<Unit> {
    /**
     * The cast throws for other receiver types.
     */
    override fun invoke() {
        (receiver as AccountAccessPresenter).signIn()
    }
}
