package app.velvitix.feature.scheduling.domain

/**
 * Режим переопределения выбранного дня.
 */
enum class CalendarSelectedDayOverrideMode {
    /** Выбранный день следует обычному расписанию. */
    ORDINARY,

    /** Выбранный день имеет индивидуальные часы. */
    CUSTOM_HOURS,

    /** Выбранный день отмечен как выходной. */
    DAY_OFF,

    /** Режим выбранного дня не настроен. */
    UNCONFIGURED,
}
