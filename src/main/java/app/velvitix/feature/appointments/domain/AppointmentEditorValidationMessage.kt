/*
 * The reasons submit can fail. The reducer stores one in validationMessage and emits no effect.
 */
package app.velvitix.feature.appointments.domain

enum class AppointmentEditorValidationMessage {
    DURATION_MUST_BE_POSITIVE,
    DURATION_EXCEEDS_ONE_WEEK,
    INVALID_PRICE,
    UNAVAILABLE_PACKAGE,
    SERIES_DATES_UNAVAILABLE,
}
