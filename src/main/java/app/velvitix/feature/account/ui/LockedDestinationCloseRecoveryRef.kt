/*
 * Binds a presenter so that calling this function runs its closePasswordRecovery.
 */
package app.velvitix.feature.account.ui

/**
 * Equality of such references compares owner, name, signature and bound receiver, so two built on
 * one presenter are equal.
 */
private class LockedDestinationCloseRecoveryRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    AccountAccessPresenter::class.java,
    "closePasswordRecovery",
    "closePasswordRecovery()V",
    0,
), kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        (receiver as AccountAccessPresenter).closePasswordRecovery()
    }
}
