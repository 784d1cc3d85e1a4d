/*
 * Says whether a package sale can be cancelled. Available carries the effect on the client
 * balance, and Unavailable carries a reason.
 */
package app.velvitix.feature.packages.domain

sealed interface ClientPackageSaleCancellationState {
    val isAvailable: Boolean

    data class Available(
        val clientBalanceIncreaseMinor: Long,
        val balanceEffect: ClientPackageCancellationBalanceEffect,
    ) : ClientPackageSaleCancellationState {
        override val isAvailable: Boolean = true

        /**
         * The amount and the effect must agree. NONE and ZERO_CHARGE need exactly 0, and INCREASE
         * needs a positive amount, so INCREASE with 0 throws IllegalArgumentException.
         */
        init {
            require(clientBalanceIncreaseMinor >= 0L)
            require(
                when (balanceEffect) {
                    ClientPackageCancellationBalanceEffect.NONE,
                    ClientPackageCancellationBalanceEffect.ZERO_CHARGE,
                    -> clientBalanceIncreaseMinor == 0L

                    ClientPackageCancellationBalanceEffect.INCREASE -> clientBalanceIncreaseMinor > 0L
                },
            )
        }
    }

    data class Unavailable(
        val reason: ClientPackageSaleCancellationUnavailableReason,
    ) : ClientPackageSaleCancellationState {
        override val isAvailable: Boolean = false
    }
}
