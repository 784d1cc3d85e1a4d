/*
 * Wraps a receiver as a one-String function that forwards each value to
 * onNewPasswordConfirmationChanged, giving FunctionReferenceImpl arity 1 and the matching
 * signature.
 */
package app.velvitix.feature.account.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class NewPasswordConfirmationChangedReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    AccountPasswordChangePresenter::class.java,
    "onNewPasswordConfirmationChanged",
    "onNewPasswordConfirmationChanged(Ljava/lang/String;)V",
    0
),
    (String) -> Unit {

    /**
     * The cast throws if receiver is not a presenter, so nothing is forwarded.
     */
    override operator fun invoke(p0: String) {
        (receiver as AccountPasswordChangePresenter).onNewPasswordConfirmationChanged(p0)
    }

}
