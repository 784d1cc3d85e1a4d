/*
 * Reasons a ledger entry detail load can fail, from a missing entry to read errors in the
 * database, the ledger or device settings.
 */
package app.velvitix.feature.accounting.ui

enum class LedgerEntryDetailLoadFailure {
    NOT_FOUND,
    INVALID_STORED_DATA,
    DATABASE_READ,
    LEDGER_READ,
    DEVICE_SETTINGS_READ,
}
