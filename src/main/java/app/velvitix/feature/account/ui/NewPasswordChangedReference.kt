/*
 * Wraps a receiver as a one-String function that forwards each value to onNewPasswordChanged, with
 * arity 1 and the matching signature.
 */
package app.velvitix.feature.account.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class NewPasswordChangedReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    AccountPasswordChangePresenter::class.java,
    "onNewPasswordChanged",
    "onNewPasswordChanged(Ljava/lang/String;)V",
    0
),
    (String) -> Unit {

    /**
     * The cast throws if receiver is not a presenter, so p0 is then dropped.
     */
    override operator fun invoke(p0: String) {
        (receiver as AccountPasswordChangePresenter).onNewPasswordChanged(p0)
    }

}
