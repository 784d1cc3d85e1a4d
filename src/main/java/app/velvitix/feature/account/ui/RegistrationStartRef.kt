/*
 * Calls startRegistration on the captured presenter each time this Function0 is invoked.
 */
package app.velvitix.feature.account.ui

private class RegistrationStartRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    AccountAccessPresenter::class.java,
    "startRegistration",
    "startRegistration()V",
    0,
), kotlin.jvm.functions.Function0<Unit> {
    /**
     * The receiver comes from the constructor and does not change afterward.
     */
    override fun invoke() {
        (receiver as AccountAccessPresenter).startRegistration()
    }
}
