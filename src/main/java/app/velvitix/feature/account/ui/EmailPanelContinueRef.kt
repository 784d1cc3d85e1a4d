/*
 * Wraps the given presenter so that invoking this zero-argument function runs its
 * continueWithEmail method.
 */
package app.velvitix.feature.account.ui

/**
 * Arity 0 and the ()V descriptor match the Function0 interface implemented below.
 */
private class EmailPanelContinueRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    AccountAccessPresenter::class.java,
    "continueWithEmail",
    "continueWithEmail()V",
    0,
), kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        (receiver as AccountAccessPresenter).continueWithEmail()
    }
}
