/*
 * Packages completeRegistration on a given presenter as a Function0 that can be passed around as a
 * callback.
 */
package app.velvitix.feature.account.ui

private class PasswordSetupCompleteAltRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    AccountAccessPresenter::class.java,
    "completeRegistration",
    "completeRegistration()V",
    0,
), kotlin.jvm.functions.Function0<Unit> {
    /**
     * A non-presenter receiver causes a ClassCastException here.
     */
    override fun invoke() {
        (receiver as AccountAccessPresenter).completeRegistration()
    }
}
