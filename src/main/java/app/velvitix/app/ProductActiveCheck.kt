package app.velvitix.app

import app.velvitix.feature.account.ui.AccountDeletionRecoveryState
import app.velvitix.feature.account.ui.AccountGateState

/**
 * A product session is active once account deletion recovery is ready and the account gate is
 * authenticated.
 */
internal class ProductActiveCheck {
    /**
     * Both conditions must hold; any other recovery or gate state, including intermediate ones,
     * returns false.
     */
    suspend fun check(
        recoveryState: AccountDeletionRecoveryState,
        accountGateState: AccountGateState
    ): Boolean = recoveryState == AccountDeletionRecoveryState.Ready &&
        accountGateState == AccountGateState.Authenticated
}
