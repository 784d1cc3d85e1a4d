/*
 * Groups one accounting source with a ledger index state and a device settings state.
 */
package app.velvitix.app.environment

internal data class ClientAccountingDependencies(
    val source: ClientAccountingSource,
    val ledgerState: ClientLedgerIndexState,
    val settingsState: DeviceSettingsState,
)
