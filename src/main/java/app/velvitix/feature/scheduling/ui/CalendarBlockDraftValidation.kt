/*
 * Lists every outcome of checking a calendar block draft: one valid case and three separate
 * failure reasons, so `when` expressions can cover them all.
 */
package app.velvitix.feature.scheduling.ui

sealed interface CalendarBlockDraftValidation {
    data object Valid : CalendarBlockDraftValidation
    data object TitleRequired : CalendarBlockDraftValidation
    data object EndMustBeAfterStart : CalendarBlockDraftValidation
    data object UnsupportedTimeZone : CalendarBlockDraftValidation
}
