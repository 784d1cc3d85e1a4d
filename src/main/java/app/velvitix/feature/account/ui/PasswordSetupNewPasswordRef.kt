/*
 * Routes each string given to this callback into the bound presenter's onNewPasswordChanged.
 */
package app.velvitix.feature.account.ui

/**
 * Arity 1 and the (String)V descriptor describe the single-argument target for reflection.
 */
private class PasswordSetupNewPasswordRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    AccountAccessPresenter::class.java,
    "onNewPasswordChanged",
    "onNewPasswordChanged(Ljava/lang/String;)V",
    0,
), kotlin.jvm.functions.Function1<String, Unit> {
    override fun invoke(p1: String) {
        (receiver as AccountAccessPresenter).onNewPasswordChanged(p1)
    }
}
