/*
 * Picks the Russian plural form for a non-negative count: 1 and 21 give ONE, 2 to 4 and 22 give
 * FEW, and 5 and 11 to 14 give MANY.
 */
package app.velvitix.feature.settings.ui

internal fun russianPluralForm(count: Int): RussianPluralForm {
    require(count >= 0) { "count must be non-negative" }

    val lastDigit = count % 10
    val lastTwoDigits = count % 100

    return when {
        lastDigit == 1 && lastTwoDigits != 11 -> RussianPluralForm.ONE
        lastDigit in 2..4 && lastTwoDigits !in 12..14 -> RussianPluralForm.FEW
        else -> RussianPluralForm.MANY
    }
}
