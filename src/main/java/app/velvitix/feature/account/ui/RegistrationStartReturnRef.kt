/*
 * Exposes returnToEmailEntry on a bound presenter as a zero-argument callback.
 */
package app.velvitix.feature.account.ui

private class RegistrationStartReturnRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    AccountAccessPresenter::class.java,
    "returnToEmailEntry",
    "returnToEmailEntry()V",
    0,
), kotlin.jvm.functions.Function0<Unit> {
    /**
     * Any receiver that is not an AccountAccessPresenter makes this cast throw.
     */
    override fun invoke() {
        (receiver as AccountAccessPresenter).returnToEmailEntry()
    }
}
