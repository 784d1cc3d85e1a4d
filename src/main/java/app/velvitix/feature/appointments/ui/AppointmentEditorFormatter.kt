/*
 * Builds the Russian-language text shown in the appointment editor: times, dated schedule ranges,
 * service and last-service detail lines, package titles and "and N more" labels with the correct
 * plural form. The date and time formatters are created once per instance for a fixed locale and
 * zone, and every formatting method reads from them. The two schedule summaries compute an end
 * instant from start plus duration, then format the start–end range after a short or long date.
 * inZone gives an instance bound to another zone without touching the current one.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.presentation.appointment.AppointmentDurationText
import app.velvitix.core.presentation.money.RubleAmountFormatter
import app.velvitix.core.presentation.time.TimeOfDayFormat
import app.velvitix.feature.appointments.domain.AppointmentPackageAvailability
import app.velvitix.feature.appointments.domain.AppointmentPackageOption
import app.velvitix.feature.appointments.domain.AppointmentServiceRules
import app.velvitix.feature.appointments.domain.LastClientServiceSuggestion

import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

class AppointmentEditorFormatter(
    private val locale: Locale,
    private val zoneId: ZoneId,
    private val timeOfDay: TimeOfDayFormat,
) {
    /**
     * DateTimeFormatter is immutable, so these instances are built once in the constructor and
     * shared by every call.
     */
    private val weekdayDateFormatter = DateTimeFormatter
        .ofPattern("EEE, d MMM", locale)
        .withZone(zoneId)
    private val longDateFormatter = DateTimeFormatter
        .ofLocalizedDate(FormatStyle.LONG)
        .withLocale(locale)
        .withZone(zoneId)
    private val timeFormatter: DateTimeFormatter = timeOfDay.formatter(zoneId)
    private val moneyFormatter = RubleAmountFormatter(locale)

    /**
     * Returns the same instance when the zone is unchanged, so repeated calls with one zone do not
     * rebuild the formatters.
     */
    fun inZone(value: ZoneId): AppointmentEditorFormatter =
        if (value == zoneId) this else AppointmentEditorFormatter(locale, value, timeOfDay)

    fun time(value: Instant): String = timeFormatter.format(value)

    fun weekdayDate(value: Instant): String =
        weekdayDateFormatter.format(value)

    /**
     * For example, a 90-minute duration adds 5400 seconds, so a 10:00 start gives a range ending
     * at 11:30, joined with an en dash.
     */
    fun scheduleSummary(startsAt: Instant, durationMinutes: Int): String =
        "${weekdayDateFormatter.format(startsAt)}, ${
            timeRange(
                startsAt = startsAt,
                endsAt = endsAtOrStart(startsAt, durationMinutes),
                separator = "–",
            )
        }"

    fun longScheduleSummary(startsAt: Instant, durationMinutes: Int): String =
        "${longDateFormatter.format(startsAt)}, ${
            timeRange(
                startsAt = startsAt,
                endsAt = endsAtOrStart(startsAt, durationMinutes),
                separator = "–",
            )
        }"

    /**
     * If the end would fall outside Instant's supported range, the range collapses to start–start
     * instead of throwing.
     */
    private fun endsAtOrStart(startsAt: Instant, durationMinutes: Int): Instant =
        try {
            startsAt.plusSeconds(
                Math.multiplyExact(durationMinutes.toLong(), SECONDS_PER_MINUTE),
            )
        } catch (_: DateTimeException) {
            startsAt
        } catch (_: ArithmeticException) {
            startsAt
        }

    /**
     * The default separator is a plain hyphen, while both schedule summaries pass an en dash.
     */
    fun timeRange(startsAt: Instant, endsAt: Instant, separator: String = "-"): String =
        "${time(startsAt)}$separator${time(endsAt)}"

    /**
     * A null price shows the "no price" placeholder in place of a formatted amount.
     */
    fun serviceDetail(durationMinutes: Int, priceMinor: Long?): String =
        "${AppointmentDurationText.title(durationMinutes)} · " +
            (priceMinor?.let(moneyFormatter::compact) ?: "без цены")

    /**
     * The name falls back to a generic "service" label when the rules return none. Duration and
     * price are left out when null, so the shortest result is the name alone.
     */
    fun lastServicesDetail(suggestion: LastClientServiceSuggestion): String {
        val parts = buildList {
            add(AppointmentServiceRules.appointmentServiceName(suggestion.serviceLines) ?: "Услуга")
            AppointmentServiceRules.totalDurationMinutes(suggestion.serviceLines)?.let { add(AppointmentDurationText.title(it)) }
            suggestion.priceMinor?.let { add(moneyFormatter.compact(it)) }
        }
        return parts.joinToString(" · ")
    }

    /**
     * The when must cover every availability value. For AVAILABLE, a null remaining count is shown
     * as 0, so 3 left of 10 gives "Title (3/10)".
     */
    fun packageTitle(option: AppointmentPackageOption): String =
        when (option.availability) {
            AppointmentPackageAvailability.AVAILABLE ->
                "${option.title} (${option.remainingUnits ?: 0}/${option.totalUnits})"
            AppointmentPackageAvailability.INITIAL_SELECTION_UNAVAILABLE ->
                "${option.title} (недоступен)"
        }

    fun additionalAppointments(count: Int): String =
        "И ещё $count ${appointmentCountWord(count)}"

    fun additionalEvents(count: Int): String =
        "И ещё $count ${eventCountWord(count)}"

    /**
     * Russian plural rule: 1, 21 and 101 take the singular, and 2–4, 22 and 34 take the paucal
     * form. 11–14 fall through to the genitive plural along with 0, 5–9 and 25.
     */
    private fun appointmentCountWord(count: Int): String = when {
        count % 10 == 1 && count % 100 != 11 -> "запись"
        count % 10 in 2..4 && count % 100 !in 12..14 -> "записи"
        else -> "записей"
    }

    /**
     * Uses the same plural rule as appointmentCountWord, with the word forms for events.
     */
    private fun eventCountWord(count: Int): String = when {
        count % 10 == 1 && count % 100 != 11 -> "событие"
        count % 10 in 2..4 && count % 100 !in 12..14 -> "события"
        else -> "событий"
    }

    private companion object {
        const val SECONDS_PER_MINUTE = 60L
    }
}
