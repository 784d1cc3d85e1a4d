/*
 * Holds fixed string identifiers for parts of the appointment detail screen, its dialogs and its
 * sheets. It also builds one identifier per package id through packageOption. Every value is a
 * compile-time constant string beginning with "appointment-". Code that looks an element up by
 * string depends on the value, not on the constant's name. Renaming a constant keeps matching
 * intact, while editing a value changes what matches.
 */
package app.velvitix.feature.appointments.ui

import java.util.UUID

object AppointmentDetailTestTags {
    const val SCREEN = "appointment-detail-screen"
    const val TOP_BAR = "appointment-detail-top-bar"
    const val CLOSE = "appointment-detail-close"
    const val OPERATION_PROGRESS = "appointment-detail-operation-progress"
    const val EDIT = "appointment-detail-edit"
    const val CONTENT = "appointment-detail-content"
    const val SUMMARY = "appointment-detail-summary"
    const val IMPORTANT_SECTION = "appointment-detail-important"
    const val OVERDUE_BANNER = "appointment-detail-overdue-banner"
    /**
     * The value stops at "stale" with no "banner" suffix, so it differs in shape from the constant
     * name.
     */
    const val STALE_BANNER = "appointment-detail-stale"
    const val STALE_RETRY = "appointment-detail-stale-retry"
    const val MUTATION_FAILURE = "appointment-detail-mutation-failure"
    const val MUTATION_RETRY = "appointment-detail-mutation-retry"
    const val LOAD_RETRY = "appointment-detail-load-retry"
    const val NOTE_SECTION = "appointment-detail-note"
    const val PAYMENT_SECTION = "appointment-detail-payment"
    const val PACKAGE_SECTION = "appointment-detail-package"
    const val PACKAGE_REMOVE = "appointment-detail-package-remove"
    const val PACKAGE_PICKER = "appointment-detail-package-picker"
    const val PACKAGE_PICKER_FOOTER = "appointment-detail-package-picker-footer"
    const val PACKAGE_PICKER_CONFIRM = "appointment-detail-package-picker-confirm"
    const val SERIES_SECTION = "appointment-detail-series-section"
    const val SERIES_SUMMARY = "appointment-detail-series-summary"
    const val CANCEL = "appointment-detail-cancel"
    const val END_SERIES = "appointment-detail-end-series-button"
    /**
     * The end-series confirmation values drop the "detail-" segment and use
     * "appointment-end-series-", unlike the END_SERIES button they follow.
     */
    const val END_SERIES_CONFIRM = "appointment-end-series-confirm"
    const val END_SERIES_CANCEL = "appointment-end-series-cancel"
    const val END_SERIES_CONFIRMATION = "appointment-end-series-confirmation"
    const val REOPEN_CONFIRM = "appointment-detail-reopen-confirm"
    const val REPEAT = "appointment-detail-repeat"
    const val EXTEND_SERIES = "appointment-detail-extend-series-button"
    const val ACTIONS_SECTION = "appointment-detail-actions"
    const val CALL = "appointment-detail-call"
    const val ADD_PAYMENT = "appointment-detail-add-payment"
    const val COMPLETE = "appointment-detail-complete"
    const val CONFIRM = "appointment-detail-confirm"
    const val COMPLETION_SHEET = "appointment-detail-completion-sheet"
    /**
     * The completion choice values share the "appointment-completion-option-" prefix rather than
     * "appointment-detail-", so a search on the detail prefix misses them.
     */
    const val COMPLETION_PAY_LATER = "appointment-completion-option-pay-later"
    const val COMPLETION_PAID_NOW = "appointment-completion-option-paid-now"
    const val COMPLETION_NO_CHARGE = "appointment-completion-option-no-charge"
    const val COMPLETION_PACKAGE = "appointment-completion-option-package"
    const val COMPLETION_PACKAGE_PLANNED_BADGE =
        "appointment-completion-package-planned-badge"
    const val COMPLETION_PACKAGE_SUMMARY_TITLE =
        "appointment-completion-package-summary-title"
    const val COMPLETION_AMOUNT = "appointment-completion-amount"
    const val COMPLETION_CONFIRM = "appointment-completion-confirm"
    const val CANCELLATION_DIALOG = "appointment-detail-cancellation-dialog"
    /**
     * The cancellation choices likewise use the shorter "appointment-cancellation-" prefix, while
     * the dialog itself keeps "appointment-detail-".
     */
    const val CANCELLATION_RETURN = "appointment-cancellation-return"
    const val CANCELLATION_KEEP = "appointment-cancellation-keep"
    const val CANCELLATION_WITHOUT = "appointment-cancellation-without"
    const val REOPEN_DIALOG = "appointment-detail-reopen-dialog"
    const val PACKAGE_CHOOSE = "appointment-detail-package-choose"
    const val PACKAGE_CHANGE = "appointment-detail-package-change"

    /**
     * Appends the UUID's string form to a fixed prefix, so each package option gets its own value.
     * For example, id 123e4567-e89b-12d3-a456-426614174000 gives
     * "appointment-detail-package-option-123e4567-e89b-12d3-a456-426614174000". No constant above
     * uses the "package-option-" segment, so these values cannot clash with them.
     */
    fun packageOption(id: UUID): String =
        "appointment-detail-package-option-$id"
}
