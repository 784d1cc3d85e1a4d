/*
 * Turns amounts, instants and payment context options into display strings for the payment editor.
 * Every date and time is rendered in the single zone given at construction. A context option is
 * titled by its appointment start when it has one, otherwise by its client package title.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.presentation.money.RubleAmountFormatter
import app.velvitix.core.presentation.time.TimeOfDayFormat
import app.velvitix.feature.accounting.domain.FixedAppointmentPaymentContext
import app.velvitix.feature.accounting.domain.PaymentContextOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

class PaymentEditorFormatter(
    locale: Locale,
    private val zoneId: ZoneId,
    timeOfDay: TimeOfDayFormat,
) {
    private val moneyFormatter = RubleAmountFormatter(locale)

    private val dateFormatter: DateTimeFormatter =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(locale)
            .withZone(zoneId)

    private val timeFormatter = timeOfDay.formatter(zoneId)
    private val dateTimeFormatter = timeOfDay.localizedDateTimeFormatter(FormatStyle.MEDIUM, zoneId)

    fun money(amountMinor: Long): String =
        moneyFormatter.full(amountMinor)

    fun date(value: Instant): String =
        dateFormatter.format(value)

    fun time(value: Instant): String =
        timeFormatter.format(value)

    fun dateTime(value: Instant): String =
        dateTimeFormatter.format(value)

    /**
     * An option with no appointment start must carry a client package, or requireNotNull throws
     * IllegalArgumentException.
     */
    fun contextTitle(option: PaymentContextOption): String =
        option.appointment?.startsAt?.let(dateTimeFormatter::format)
            ?: requireNotNull(option.clientPackage).title

    /**
     * Appends the option's outstanding debt, so each menu entry reads as the title, then "·", then
     * "долг" and the formatted amount.
     */
    fun contextMenuTitle(option: PaymentContextOption): String =
        "${contextTitle(option)} · долг ${money(option.outstandingAmountMinor)}"

    /**
     * The kind depends only on whether an appointment is present. An appointment with a null start
     * is still labelled "Запись", while contextTitle falls back to the package title.
     */
    fun contextKind(option: PaymentContextOption): String =
        if (option.appointment != null) "Запись" else "Абонемент"

    fun fixedContextTitle(context: FixedAppointmentPaymentContext): String =
        "Запись ${dateTimeFormatter.format(context.appointment.startsAt)}"

    fun fixedContextKind(): String =
        "Запись"
}
