package app.velvitix.feature.packages.domain

/** Effect of a package sale cancellation on the remaining balance. */
enum class ClientPackageCancellationBalanceEffect {
    NONE,

    ZERO_CHARGE,

    INCREASE,
}
