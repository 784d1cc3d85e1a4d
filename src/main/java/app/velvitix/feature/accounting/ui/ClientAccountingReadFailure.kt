/*
 * Enumerates the kinds of failure reported for a client accounting read.
 */
package app.velvitix.feature.accounting.ui

enum class ClientAccountingReadFailure {
    INVALID_STORED_DATA,
    DATABASE_READ,
    LEDGER_INVALID_STORED_DATA,
    LEDGER_DATABASE_READ,
    DEVICE_SETTINGS_READ,
}
