/*
 * Turns confirmRegistrationCode on a given presenter into a parameterless function for callers
 * that need a Function0.
 */
package app.velvitix.feature.account.ui

private class RegistrationCodeConfirmRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    AccountAccessPresenter::class.java,
    "confirmRegistrationCode",
    "confirmRegistrationCode()V",
    0,
), kotlin.jvm.functions.Function0<Unit> {
    /**
     * Throws ClassCastException if constructed with a non-presenter receiver.
     */
    override fun invoke() {
        (receiver as AccountAccessPresenter).confirmRegistrationCode()
    }
}
