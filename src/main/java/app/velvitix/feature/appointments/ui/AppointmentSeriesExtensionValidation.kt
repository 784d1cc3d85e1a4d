/*
 * Kinds of inline validation message the extension form can show.
 */
package app.velvitix.feature.appointments.ui

enum class AppointmentSeriesExtensionValidation {
    READ_FAILED,
    CHECK_FAILED,
    SAVE_FAILED,
    NO_NEW_DATES
}
