/*
 * Sends each string passed to this one-argument function to onRegistrationCodeChanged on the bound
 * presenter.
 */
package app.velvitix.feature.account.ui

private class RegistrationCodeChangedRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    AccountAccessPresenter::class.java,
    "onRegistrationCodeChanged",
    "onRegistrationCodeChanged(Ljava/lang/String;)V",
    0,
), kotlin.jvm.functions.Function1<String, Unit> {
    /**
     * p1 is handed over as is, and its length or format is not checked here.
     */
    override fun invoke(p1: String) {
        (receiver as AccountAccessPresenter).onRegistrationCodeChanged(p1)
    }
}
