/*
 * Wraps a receiver as a no-argument function that calls changePassword, giving
 * FunctionReferenceImpl arity 0, the owner class, name and signature.
 */
package app.velvitix.feature.account.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ChangePasswordReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    AccountPasswordChangePresenter::class.java,
    "changePassword",
    "changePassword()V",
    0
),
    () -> Unit {

    /**
     * The cast throws if receiver is not a presenter.
     */
    override operator fun invoke() {
        (receiver as AccountPasswordChangePresenter).changePassword()
    }

}
