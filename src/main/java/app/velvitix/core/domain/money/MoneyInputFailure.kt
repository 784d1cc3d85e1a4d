package app.velvitix.core.domain.money

/** Typed reason for a money-text submission that cannot be accepted without changing its meaning. */
enum class MoneyInputFailure {
    EMPTY,
    INVALID_FORMAT,
    /**
     * Reported only under MoneyInputPolicy.POSITIVE; NON_NEGATIVE accepts zero.
     */
    ZERO_NOT_ALLOWED,
    OUT_OF_RANGE,
}
