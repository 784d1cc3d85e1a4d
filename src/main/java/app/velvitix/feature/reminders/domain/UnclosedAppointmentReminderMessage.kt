/*
 * Defines ten wordings for a reminder about appointments that are still open, each tagged with a
 * stable copyId. body builds the Russian text for a given count. It uses RussianAppointmentCount
 * for the noun phrase and to choose between singular and plural forms of the verbs and adjectives.
 * variantFor picks one wording per calendar day by rotating through entries in declaration order,
 * so a given date always gets the same wording and each following day moves to the next one.
 */
package app.velvitix.feature.reminders.domain

import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.LocalDate

enum class UnclosedAppointmentReminderMessage(
    val copyId: String,
) {
    /**
     * Adding, removing or reordering entries changes which wording every date maps to, because
     * variantFor indexes entries by position.
     */
    ELLIPSIS("ellipsis-v1"),
    GUESSING("guessing-v1"),
    ALMOST_PATIENT("almost-patient-v1"),
    MISUNDERSTANDING("misunderstanding-v1"),
    OPEN_QUESTION("open-question-v1"),
    SAD_WITHOUT_ENDING("sad-without-ending-v1"),
    NOT_EVERYTHING_MODE("not-everything-mode-v1"),
    GENTLE_HINT("gentle-hint-v1"),
    SMALL_ORDER("small-order-v1"),
    INEVITABLE_PUN("inevitable-pun-v1"),
    ;

    /**
     * Throws IllegalArgumentException when appointmentCount is zero or negative, through the check
     * in RussianAppointmentCount.
     */
    fun body(appointmentCount: Int): String {
        val count = RussianAppointmentCount(appointmentCount)
        return when (this) {
            // ELLIPSIS and INEVITABLE_PUN need no singular or plural branch, because no verb or
            // adjective agrees with the count.
            ELLIPSIS -> "${count.phrase} пока с многоточием. Поставим точку?"
            // Both the verb and the past-tense ending follow usesSingularVerb. For 21 the text
            // reads «гадает … закончилась», and for 5 it reads «гадают … закончились».
            GUESSING -> {
                val verb = if (count.usesSingularVerb) "гадает" else "гадают"
                "${count.phrase} всё ещё $verb, чем закончил${if (count.usesSingularVerb) "ась" else "ись"}. Подскажем?"
            }
            ALMOST_PATIENT ->
                if (count.usesSingularVerb) {
                    "${count.phrase} всё ещё открыта. Она не торопит. Почти."
                } else {
                    "${count.phrase} всё ещё открыты. Они не торопят. Почти."
                }
            MISUNDERSTANDING ->
                if (count.usesSingularVerb) {
                    "${count.phrase} уверена, что всё ещё открыта. Исправим недоразумение?"
                } else {
                    "${count.phrase} уверены, что всё ещё открыты. Исправим недоразумение?"
                }
            OPEN_QUESTION ->
                if (count.usesSingularVerb) {
                    "${count.phrase} оставила вопрос открытым. Закроем его?"
                } else {
                    "${count.phrase} оставили вопрос открытым. Закроем его?"
                }
            SAD_WITHOUT_ENDING ->
                if (count.usesSingularVerb) {
                    "${count.phrase} немного грустит без финала. Заглянем?"
                } else {
                    "${count.phrase} немного грустят без финала. Заглянем?"
                }
            NOT_EVERYTHING_MODE ->
                if (count.usesSingularVerb) {
                    "${count.phrase} включила режим «ещё не всё». Выключим?"
                } else {
                    "${count.phrase} включили режим «ещё не всё». Выключим?"
                }
            GENTLE_HINT ->
                if (count.usesSingularVerb) {
                    "${count.phrase} всё ещё открыта. Это был ненавязчивый намёк."
                } else {
                    "${count.phrase} всё ещё открыты. Это был ненавязчивый намёк."
                }
            SMALL_ORDER ->
                if (count.usesSingularVerb) {
                    "${count.phrase} ждёт итога. Мелочь, а порядок."
                } else {
                    "${count.phrase} ждут итога. Мелочь, а порядок."
                }
            INEVITABLE_PUN -> "Итого: ${count.phrase} без итога. Каламбур был неизбежен."
        }
    }

    companion object {
        /**
         * Converts the date to an epoch day and takes it modulo the number of entries. floorMod
         * keeps the index within 0..9 even for dates before 1970: epoch day -1 maps to index 9,
         * and epoch day 20000 maps to index 0. LocalDate.of throws if the year, month and day do
         * not form a real date.
         */
        fun variantFor(localDate: ScheduleDate): UnclosedAppointmentReminderMessage {
            val epochDay = LocalDate.of(localDate.year, localDate.month, localDate.day).toEpochDay()
            return entries[Math.floorMod(epochDay, entries.size.toLong()).toInt()]
        }
    }
}
