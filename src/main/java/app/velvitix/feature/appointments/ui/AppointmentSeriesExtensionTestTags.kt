/*
 * Fixed string tags that UI tests use to find parts of the series extension screen, such as its
 * failure states, form fields, end-date picker, conflict warning actions and save button.
 */
package app.velvitix.feature.appointments.ui

/**
 * Being internal, these tags are visible only within this module, and each const value is a
 * compile-time constant.
 */
internal object AppointmentSeriesExtensionTestTags {
    const val SCREEN = "appointment-series-extension-screen"
    const val UNAVAILABLE = "appointment-series-extension-unavailable"
    const val LOAD_FAILURE = "appointment-series-extension-load-failure"
    const val RETRY = "appointment-series-extension-retry"
    const val TITLE = "appointment-series-extension-title"
    const val SUMMARY = "appointment-series-extension-summary"
    const val WEEKDAYS = "appointment-series-extension-weekdays"
    const val TIME = "appointment-series-extension-time"
    const val END_DATE = "appointment-series-extension-end-date"
    const val END_DATE_PICKER = "appointment-series-extension-end-date-picker"
    const val WARNING = "appointment-series-extension-warning"
    const val WARNING_SKIP = "appointment-series-extension-warning-skip"
    const val WARNING_CREATE_ALL = "appointment-series-extension-warning-create-all"
    const val WARNING_CANCEL = "appointment-series-extension-warning-cancel"
    const val NOTE = "appointment-series-extension-note"
    const val VALIDATION = "appointment-series-extension-validation"
    /**
     * Only this value carries a trailing button suffix, so tests should use the constant rather
     * than build the string from the pattern.
     */
    const val SAVE = "appointment-series-extension-save-button"
}
