/*
 * Separates detail load failures of the package itself from failures of its ledger.
 */
package app.velvitix.feature.packages.ui

enum class ClientPackageDetailLoadFailure {
  NOT_FOUND,
  INVALID_STORED_DATA,
  DATABASE_READ,
  LEDGER_INVALID_STORED_DATA,
  LEDGER_DATABASE_READ,
}
