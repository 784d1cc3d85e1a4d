package app.velvitix.app.environment

/** Package source paired with the current ledger index state. */
internal data class ClientPackageDependencies(
    val source: ClientPackageSource,
    val ledgerState: ClientLedgerIndexState
)
