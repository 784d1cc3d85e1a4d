/*
 * Turns returnToEmailEntry on a bound presenter into a parameterless callback.
 */
package app.velvitix.feature.account.ui

/**
 * Arity 0 and the ()V descriptor match the Function0 type implemented here.
 */
private class SignInReturnRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    AccountAccessPresenter::class.java,
    "returnToEmailEntry",
    "returnToEmailEntry()V",
    0,
), kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        (receiver as AccountAccessPresenter).returnToEmailEntry()
    }
}
