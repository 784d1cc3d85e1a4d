/*
 * Lets a caller submit password recovery on the bound presenter through a plain zero-argument
 * function.
 */
package app.velvitix.feature.account.ui

private class LockedDestinationSubmitRecoveryRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    AccountAccessPresenter::class.java,
    "submitPasswordRecovery",
    "submitPasswordRecovery()V",
    0,
), kotlin.jvm.functions.Function0<Unit> {
    /**
     * The receiver is fixed at construction, so every invoke targets the same presenter.
     */
    override fun invoke() {
        (receiver as AccountAccessPresenter).submitPasswordRecovery()
    }
}
