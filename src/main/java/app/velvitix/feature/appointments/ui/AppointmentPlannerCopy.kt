/*
 * Holds the planner's fixed Russian interface strings and builds the ones that take parameters.
 * Every duration phrase goes through AppointmentDurationText.title, so planner messages word
 * durations the same way. Empty-day reasons and conflict kinds map to short phrases through `when`
 * expressions with no else branch. resultTitle and confirmFootnote then build longer sentences
 * from those phrases.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.presentation.appointment.AppointmentDurationText

internal object AppointmentPlannerCopy {
    const val TITLE = "Планировщик"
    const val HELP = "Как это работает"
    const val CLOSE = "Закрыть"
    const val EXPAND_MONTH = "Развернуть неделю в месяц"
    const val COLLAPSE_MONTH = "Свернуть месяц до недели"
    const val PREVIOUS_WEEK = "Предыдущая неделя"
    const val NEXT_WEEK = "Следующая неделя"
    const val PREVIOUS_MONTH = "Предыдущий месяц"
    const val NEXT_MONTH = "Следующий месяц"
    const val NEAREST_TIME = "Ближайшее время"
    const val NEAREST_TIME_SEARCHING = "Идёт поиск"
    const val DAY_ENTRY_HINT = "Ставит начало записи на это время"
    const val DURATION_LABEL = "Длительность записи"
    const val START_TIME_LABEL = "Начало в"
    const val DAY_ENTRIES_TITLE = "Другие записи в этот день"
    const val NO_DAY_DATA = "Нет данных по этому дню"
    const val EDIT_DAY = "Изменить этот день"
    /**
     * The embedded newline makes this label render on two lines.
     */
    const val FREE_WINDOWS_LABEL = "Можно\nначать"
    const val LOAD_FAILED = "Не удалось загрузить свободное время"
    const val RETRY = "Повторить"
    const val CONFIGURE_SCHEDULE = "Настроить график"
    const val NEAREST_NOT_CONFIGURED = "Свободное время появится после настройки графика"
    const val NEAREST_FAILED = "Не удалось найти свободное время"
    const val PAST_DAY = "День прошёл — поставь время вручную"
    const val CONFIRM_VERB = "Выбрать"
    const val INVALID_TIME = "Не удалось определить текущее время."
    const val EDITOR_SESSION_CHANGED =
        "Редактор записи изменился. Закрой Планировщик и открой его заново."
    const val LOAD_FAILURE_MESSAGE = "Не удалось открыть Планировщик для этой записи."
    /**
     * The 12-month bounds in each direction. nearestNotFound writes the same 12 as literal text in
     * its message.
     */
    const val MONTHS_BACK = 12
    const val MONTHS_AHEAD = 12

    fun durationTitle(durationMinutes: Int): String =
        AppointmentDurationText.title(durationMinutes)

    fun nearestFound(dateTitle: String, timeTitle: String): String =
        "Ближайшее время: $dateTitle, $timeTitle"

    /**
     * Example: with a 90-minute duration, the message contains whatever
     * AppointmentDurationText.title returns for 90.
     */
    fun nearestNotFound(durationMinutes: Int): String =
        "Свободного окна на ${durationTitle(durationMinutes)} нет в ближайшие 12 месяцев"

    fun emptyReasonMessage(
        reason: AppointmentPlannerEmptyReason,
        durationMinutes: Int
    ): String = when (reason) {
        AppointmentPlannerEmptyReason.UNCONFIGURED -> "График не настроен"
        AppointmentPlannerEmptyReason.DAY_OFF -> "Выходной"
        AppointmentPlannerEmptyReason.FINISHED -> "Рабочий день завершён"
        AppointmentPlannerEmptyReason.FULLY_BOOKED -> "Свободных окон нет"
        AppointmentPlannerEmptyReason.INSUFFICIENT_DURATION ->
            "Свободного окна на ${durationTitle(durationMinutes)} не хватает"
    }

    fun rangeTitle(
        range: AppointmentPlannerStartRangeUiModel,
        earliestTime: String,
        latestTime: String
    ): String = when {
        !range.includesLatestStart -> "с $earliestTime до конца дня"
        range.earliestStart == range.latestStart -> "в $earliestTime"
        else -> "$earliestTime–$latestTime"
    }

    fun resultTitle(
        startTime: String,
        endTime: String,
        conflict: String?
    ): String {
        val base = "Запись с $startTime до $endTime"

        return if (conflict == null) base else "$base — $conflict"
    }

    /**
     * Phrases start in lowercase because resultTitle and confirmFootnote insert them mid-sentence.
     */
    fun conflictTitle(kind: AppointmentPlannerConflictKind): String = when (kind) {
        AppointmentPlannerConflictKind.CALENDAR_BLOCK -> "пересекается с событием"
        AppointmentPlannerConflictKind.APPOINTMENT -> "пересекается с записью"
        AppointmentPlannerConflictKind.OUTSIDE_SCHEDULE -> "вне рабочего графика"
    }

    fun confirmFootnote(kind: AppointmentPlannerConflictKind): String =
        "Выбранное время ${conflictTitle(kind)}. Velvitix предупредит при сохранении."
}
