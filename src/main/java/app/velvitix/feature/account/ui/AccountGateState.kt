package app.velvitix.feature.account.ui

/**
 * Every state the account gate can show. A refused reset carries a new resetRefusalId, so
 * back-to-back refusals stay distinct StateFlow values.
 */
sealed interface AccountGateState {
    /** The session state is still being loaded. */
    data object Checking : AccountGateState

    /** No usable session; the user has to sign in or register. */
    data class Locked(
        val canRegister: Boolean,
        val requiresLogin: Boolean,
    ) : AccountGateState

    /** The session state could not be read.
     * A reset is offered only when the failure is proven credential corruption. */
    data class Unavailable(
        val canResetCorruptSession: Boolean,
        val resetRefusalId: Long? = null,
    ) : AccountGateState

    /** A signed-in session is available. */
    data object Authenticated : AccountGateState
}
