/*
 * Binds a presenter so that invoking this no-argument function calls its resendRegistrationCode.
 */
package app.velvitix.feature.account.ui

private class RegistrationCodeResendRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    AccountAccessPresenter::class.java,
    "resendRegistrationCode",
    "resendRegistrationCode()V",
    0,
), kotlin.jvm.functions.Function0<Unit> {
    /**
     * No throttling happens here, so each invoke results in one call.
     */
    override fun invoke() {
        (receiver as AccountAccessPresenter).resendRegistrationCode()
    }
}
