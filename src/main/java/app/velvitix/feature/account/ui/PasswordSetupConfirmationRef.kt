/*
 * Passes each confirmation string from a one-argument callback to onNewPasswordConfirmationChanged
 * on the bound presenter.
 */
package app.velvitix.feature.account.ui

private class PasswordSetupConfirmationRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    AccountAccessPresenter::class.java,
    "onNewPasswordConfirmationChanged",
    "onNewPasswordConfirmationChanged(Ljava/lang/String;)V",
    0,
), kotlin.jvm.functions.Function1<String, Unit> {
    /**
     * The text is forwarded as received, with no checks in this wrapper.
     */
    override fun invoke(p1: String) {
        (receiver as AccountAccessPresenter).onNewPasswordConfirmationChanged(p1)
    }
}
