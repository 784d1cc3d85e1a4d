/*
 * Picks the Russian plural form of «запись» for a positive count and tells callers whether the
 * verbs that follow should be singular.
 */
package app.velvitix.feature.reminders.domain

internal class RussianAppointmentCount(
    value: Int,
) {
    init {
        require(value > 0) { "appointmentCount must be positive" }
    }

    /**
     * Examples: 21 gives «запись» and a singular verb, 11 gives «записей», 22 gives «записи», and
     * 12 gives «записей».
     */
    private val lastDigit = value % 10
    private val lastTwoDigits = value % 100
    val usesSingularVerb = lastDigit == 1 && lastTwoDigits != 11

    val phrase =
        "$value ${
            when {
                usesSingularVerb -> "запись"
                lastDigit in 2..4 && lastTwoDigits !in 12..14 -> "записи"
                else -> "записей"
            }
        }"
}
