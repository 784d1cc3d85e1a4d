/*
 * Wraps changeRegistrationAddress on a fixed presenter as a zero-argument callback.
 */
package app.velvitix.feature.account.ui

private class RegistrationCodeChangeAddressRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    AccountAccessPresenter::class.java,
    "changeRegistrationAddress",
    "changeRegistrationAddress()V",
    0,
), kotlin.jvm.functions.Function0<Unit> {
    /**
     * Each invoke makes exactly one call on the receiver captured at construction.
     */
    override fun invoke() {
        (receiver as AccountAccessPresenter).changeRegistrationAddress()
    }
}
