/*
 * Extracts the amount from a successful parse result and yields null for any failure.
 */
@file:JvmName("MoneyInputParserKt")

package app.velvitix.core.domain.money

val MoneyInputParseResult.amountMinorOrNull: Long?
    get() = (this as? MoneyInputParseResult.Success)?.amountMinor
