/*
 * Chooses the Russian noun form for a count from its last digit and its last two digits.
 */
@file:JvmName("AccountingDashboardFormatterKt")

package app.velvitix.feature.accounting.ui

internal fun russianPlural(
    count: Long,
    one: String,
    few: String,
    many: String,
): String {
    val lastDigit = Math.floorMod(count, 10L)
    val lastTwoDigits = Math.floorMod(count, 100L)
    // For example, 21 gives one, 11 gives many, 23 gives few and 113 gives many. floorMod also
    // maps negative counts.
    return when {
        lastDigit == 1L && lastTwoDigits != 11L -> one
        lastDigit in 2L..4L && lastTwoDigits !in 12L..14L -> few
        else -> many
    }
}
