/*
 * Read failures split into invalid stored data and database reads, for both package and ledger.
 */
package app.velvitix.feature.packages.ui

enum class ClientPackageReadFailure {
    INVALID_STORED_DATA,
    DATABASE_READ,
    LEDGER_INVALID_STORED_DATA,
    LEDGER_DATABASE_READ,
}
