/*
 * Wraps a receiver as a one-String function that forwards its argument to
 * onCurrentPasswordChanged, with arity 1 and the matching signature.
 */
package app.velvitix.feature.account.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class CurrentPasswordChangedReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    AccountPasswordChangePresenter::class.java,
    "onCurrentPasswordChanged",
    "onCurrentPasswordChanged(Ljava/lang/String;)V",
    0
),
    (String) -> Unit {

    /**
     * The cast throws if receiver is not a presenter, before any forwarding.
     */
    override operator fun invoke(p0: String) {
        (receiver as AccountPasswordChangePresenter).onCurrentPasswordChanged(p0)
    }

}
