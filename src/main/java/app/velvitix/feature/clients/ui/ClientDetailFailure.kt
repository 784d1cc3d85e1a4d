/*
 * Read failures for client detail from client, ledger and device-settings sources.
 */
package app.velvitix.feature.clients.ui

enum class ClientDetailFailure {
    INVALID_STORED_DATA,
    DATABASE_READ,
    LEDGER_INVALID_STORED_DATA,
    LEDGER_DATABASE_READ,
    DEVICE_SETTINGS_READ,
}
