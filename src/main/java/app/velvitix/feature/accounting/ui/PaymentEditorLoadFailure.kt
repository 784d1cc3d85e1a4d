/*
 * Names the distinct reasons the payment editor can fail to load its data.
 */
package app.velvitix.feature.accounting.ui

enum class PaymentEditorLoadFailure {
    NOT_FOUND,
    INVALID_STORED_DATA,
    DATABASE_READ,
    LEDGER_READ,
    DEVICE_SETTINGS_READ,
}
