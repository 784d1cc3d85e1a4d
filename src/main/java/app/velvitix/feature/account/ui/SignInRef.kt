/*
 * Calls signIn on the presenter supplied at construction whenever this Function0 is invoked.
 */
package app.velvitix.feature.account.ui

private class SignInRef(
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
     * Throws if the receiver is another type.
     */
    override fun invoke() {
        (receiver as AccountAccessPresenter).signIn()
    }
}
