/*
 * Closed set of four variants. SessionUnavailable and ServerUnavailable are singletons, Network
 * wraps an AccountTransportFailure and RateLimited keeps a seconds count, so an exhaustive `when`
 * must cover all four.
 */
package app.velvitix.feature.account.ui

import androidx.compose.runtime.Stable

/** A reason the destructive surface could not revalidate. */
@Stable
sealed interface AccountDeletionRecoveryFailureNote {
    @Stable data object SessionUnavailable : AccountDeletionRecoveryFailureNote
    @Stable data object ServerUnavailable : AccountDeletionRecoveryFailureNote

    @Stable
    data class Network(val kind: AccountTransportFailure) : AccountDeletionRecoveryFailureNote

    @Stable
    data class RateLimited(val retryAfterSeconds: Int) : AccountDeletionRecoveryFailureNote
}
