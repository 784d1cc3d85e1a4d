/*
 * Defines what the contact import UI can call on the object that holds its state. The UI observes
 * clientContactImportState and reports back through these calls: picker results, launch failures,
 * retries, per-row inclusion and phone choices, and dismissal. Picker results arrive as
 * ClientContactPickerResult, and row edits address each row by its candidate id.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.feature.clients.platform.ClientContactPickerResult
import kotlinx.coroutines.flow.StateFlow

interface ClientContactImportPresenter {
    val clientContactImportState: StateFlow<ClientContactImportUiState>

    fun activateClientContactImport()

    fun deactivateClientContactImport()

    fun importSelectedClients()

    fun onClientContactPickerResult(result: ClientContactPickerResult)

    fun onClientContactPickerLaunchFailed()

    fun retryClientContactSelection()

    fun setClientContactIncluded(
        candidateId: Int,
        included: Boolean,
    )

    fun selectClientContactPhone(
        candidateId: Int,
        choice: ClientContactPhoneChoice,
    )

    fun requestClientContactImportDismiss(): Boolean

    fun dismissClientContactImportFailure()

    fun consumeClientContactImportCompletion(completionId: Long): Boolean

    fun consumeClientContactPickerEffect(effectId: Long): Boolean
}
