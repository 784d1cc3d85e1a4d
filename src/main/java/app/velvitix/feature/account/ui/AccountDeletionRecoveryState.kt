/*
 * Models the states of recovering an interrupted account deletion as a closed set: three stateless
 * cases, four cases that carry the lifecycle phase, and a restart case that carries an enum
 * reason.
 */
package app.velvitix.feature.account.ui

import app.velvitix.core.auth.deletion.AccountDeletionLifecyclePhase

sealed interface AccountDeletionRecoveryState {
    data object Checking : AccountDeletionRecoveryState
    data object Ready : AccountDeletionRecoveryState
    data object CheckFailed : AccountDeletionRecoveryState

    data class PasswordRequired(
        val phase: AccountDeletionLifecyclePhase,
    ) : AccountDeletionRecoveryState

    data class DecisionRequired(
        val phase: AccountDeletionLifecyclePhase,
    ) : AccountDeletionRecoveryState

    data class Recovering(
        val phase: AccountDeletionLifecyclePhase,
    ) : AccountDeletionRecoveryState

    data class RetryRequired(
        val phase: AccountDeletionLifecyclePhase,
    ) : AccountDeletionRecoveryState

    data class RestartRequired(
        val reason: RestartReason,
    ) : AccountDeletionRecoveryState

    /**
     * The interface is sealed and this is an enum, so a when over either can be exhaustive without
     * an else branch.
     */
    enum class RestartReason {
        NOT_COMMITTED,
        UNRECOGNIZED_BY_SERVER,
        UNREADABLE,
    }
}
