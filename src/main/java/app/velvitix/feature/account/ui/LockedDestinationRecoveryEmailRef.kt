/*
 * Feeds text from a one-argument callback into onRecoveryEmailChanged on the bound presenter, one
 * call per invoke.
 */
package app.velvitix.feature.account.ui

/**
 * The String descriptor here must agree with the Function1<String, Unit> type below.
 */
private class LockedDestinationRecoveryEmailRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    AccountAccessPresenter::class.java,
    "onRecoveryEmailChanged",
    "onRecoveryEmailChanged(Ljava/lang/String;)V",
    0,
), kotlin.jvm.functions.Function1<String, Unit> {
    override fun invoke(p1: String) {
        (receiver as AccountAccessPresenter).onRecoveryEmailChanged(p1)
    }
}
