/*
 * Adapts a bound presenter into a no-argument callback that calls continueWithEmail on each
 * invoke.
 */
package app.velvitix.feature.account.ui

private class EmailPanelContinueAltRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    AccountAccessPresenter::class.java,
    "continueWithEmail",
    "continueWithEmail()V",
    0,
), kotlin.jvm.functions.Function0<Unit> {
    /**
     * Any other receiver type makes this cast throw a ClassCastException.
     */
    override fun invoke() {
        (receiver as AccountAccessPresenter).continueWithEmail()
    }
}
