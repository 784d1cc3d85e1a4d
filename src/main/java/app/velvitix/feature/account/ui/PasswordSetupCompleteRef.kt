/*
 * Calls completeRegistration on the presenter captured at construction whenever this no-argument
 * function is invoked.
 */
package app.velvitix.feature.account.ui

/**
 * The name and JVM signature given to the superclass identify the target method for reflection and
 * equality.
 */
private class PasswordSetupCompleteRef(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    AccountAccessPresenter::class.java,
    "completeRegistration",
    "completeRegistration()V",
    0,
), kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        (receiver as AccountAccessPresenter).completeRegistration()
    }
}
