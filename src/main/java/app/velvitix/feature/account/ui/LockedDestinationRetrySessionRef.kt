/*
 * Exposes the presenter's retryUnavailableSession as a parameterless callback bound to one
 * receiver instance.
 */
package app.velvitix.feature.account.ui

private class LockedDestinationRetrySessionRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    AccountAccessPresenter::class.java,
    "retryUnavailableSession",
    "retryUnavailableSession()V",
    0,
), kotlin.jvm.functions.Function0<Unit> {
    /**
     * Each invoke triggers one retry call, and repeated invokes are not merged here.
     */
    override fun invoke() {
        (receiver as AccountAccessPresenter).retryUnavailableSession()
    }
}
