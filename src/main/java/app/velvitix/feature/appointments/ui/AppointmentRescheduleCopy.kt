/*
 * Holds the fixed Russian-language text for the appointment reschedule screens: titles, button
 * labels, a progress line, failure messages and the overlap warning. The values are compile-time
 * constants. packageFailureMessage turns a package validation error into a message the user can
 * read.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.appointments.domain.AppointmentPackageValidationError

internal object AppointmentRescheduleCopy {
    const val TITLE = "Перенести запись"
    const val NEW_TIME = "Новое время"
    const val SAVING = "Сохраняем перенос"
    const val CANCEL = "Отмена"
    const val RETRY = "Повторить"
    const val ERROR_CONFIRM = "Понятно"
    const val CONFIRM_VERB = "Перенести на"

    const val NOT_FOUND_TITLE = "Запись не найдена"
    const val ERROR_TITLE = "Не удалось перенести"

    const val NOT_FOUND_MESSAGE = "Запись больше недоступна."
    const val NOT_EDITABLE_MESSAGE = "Эту запись уже нельзя перенести."
    const val READ_FAILED_MESSAGE = "Не удалось загрузить запись"
    const val SAVE_FAILED = "Запись осталась на прежнем времени. Попробуй ещё раз."
    const val SERIES_SAVE_FAILED = "Регулярная запись осталась на прежнем времени. Попробуй ещё раз."
    const val SERIES_CHECK_FAILED = "Не удалось проверить занятое время."
    const val SERIES_MOVE_FAILED = "Не удалось перенести регулярную запись."

    const val OVERLAP_TITLE = "Есть пересечения"
    const val RESCHEDULE_ANYWAY = "Перенести всё равно"

    /**
     * The when has no else branch, so it must name every enum value. A new validation error will
     * not compile until it is given a message here.
     */
    fun packageFailureMessage(reason: AppointmentPackageValidationError): String = when (reason) {
        AppointmentPackageValidationError.INSUFFICIENT_UNITS -> "В абонементе не хватает занятий"
        AppointmentPackageValidationError.OUTSIDE_VALIDITY -> "Дата записи вне срока действия абонемента"
        AppointmentPackageValidationError.UNAVAILABLE -> "Этот абонемент недоступен"
        // These four errors have no wording of their own and fall back to SAVE_FAILED, which says
        // the appointment kept its old time.
        AppointmentPackageValidationError.NOT_FOUND,
        AppointmentPackageValidationError.DIFFERENT_CLIENT,
        AppointmentPackageValidationError.LINKED_USAGE_REQUIRES_SAME_PACKAGE,
        AppointmentPackageValidationError.INCONSISTENT_USAGE,
        -> SAVE_FAILED
    }
}
