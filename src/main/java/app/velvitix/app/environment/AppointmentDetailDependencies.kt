/*
 * Groups the latest source, ledger and settings states for one resolution pass.
 */
package app.velvitix.app.environment

internal data class AppointmentDetailDependencies(
    val source: AppointmentDetailSource,
    val ledgerState: ClientLedgerIndexState,
    val settingsState: DeviceSettingsState,
)
