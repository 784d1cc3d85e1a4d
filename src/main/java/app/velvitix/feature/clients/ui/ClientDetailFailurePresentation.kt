/*
 * Maps each client detail failure to a shared read-failure presentation, merging client and ledger
 * causes of the same kind.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.core.presentation.failure.ReadFailurePresentation

internal fun ClientDetailFailure.presentation(): ReadFailurePresentation {
    return when (this) {
        ClientDetailFailure.DATABASE_READ,
        ClientDetailFailure.LEDGER_DATABASE_READ,
        -> ReadFailurePresentation.databaseRead()
        // Both invalid-data cases share one presentation, built with null as its argument.
        ClientDetailFailure.INVALID_STORED_DATA,
        ClientDetailFailure.LEDGER_INVALID_STORED_DATA,
        -> ReadFailurePresentation.invalidStoredData(null)
        ClientDetailFailure.DEVICE_SETTINGS_READ -> ReadFailurePresentation.deviceSettingsRead()
    }
}
