package app.velvitix.feature.packages.ui

/**
 * This when has no else, so adding a new read failure breaks compilation until it is mapped here.
 */
private fun ClientPackageReadFailure.toDetailFailure(): ClientPackageDetailLoadFailure = when (this) {
    ClientPackageReadFailure.INVALID_STORED_DATA -> ClientPackageDetailLoadFailure.INVALID_STORED_DATA
    ClientPackageReadFailure.DATABASE_READ -> ClientPackageDetailLoadFailure.DATABASE_READ
    ClientPackageReadFailure.LEDGER_INVALID_STORED_DATA -> ClientPackageDetailLoadFailure.LEDGER_INVALID_STORED_DATA
    ClientPackageReadFailure.LEDGER_DATABASE_READ -> ClientPackageDetailLoadFailure.LEDGER_DATABASE_READ
}
