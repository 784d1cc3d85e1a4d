package app.velvitix.core.domain.money

/** Domain representation of the application's currency. */
object DomainCurrency {
    /**
     * ISO 4217 code for the Russian rouble.
     */
    const val RUB_CODE: String = "RUB"
}
