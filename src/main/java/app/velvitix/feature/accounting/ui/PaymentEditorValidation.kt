/*
 * Lists the amount, availability, archive and save failures the payment editor reports.
 */
package app.velvitix.feature.accounting.ui

enum class PaymentEditorValidation {
    INVALID_AMOUNT,
    APPOINTMENT_UNAVAILABLE,
    PACKAGE_UNAVAILABLE,
    CLIENT_ARCHIVED,
    CREATE_FAILED,
    SAVE_FAILED,
}
