package app.velvitix.core.domain.money

/** Some monetary fields encode "unset" as zero, while mandatory financial amounts must be positive. */
enum class MoneyInputPolicy {
    /**
     * Zero is rejected with ZERO_NOT_ALLOWED; NON_NEGATIVE accepts it.
     */
    POSITIVE,
    NON_NEGATIVE,
}
