/*
 * Groups a client detail source with ledger index and device settings state.
 */
package app.velvitix.app.environment

internal data class ClientDetailDependencies(
    val source: ClientDetailSource,
    val ledgerState: ClientLedgerIndexState,
    val settingsState: DeviceSettingsState,
)
