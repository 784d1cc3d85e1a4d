/*
 * Contract that the UI uses to drive the client editor. The UI observes a single state flow and
 * calls these methods to activate the editor, change fields, show or clear the source and birthday
 * controls, save with a duplicate check, retry a failed load and dismiss the editor. The methods
 * that return Boolean tell the caller whether its request was accepted. This matters most for
 * dismissal and for consuming a finished save.
 */
package app.velvitix.feature.clients.ui

import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow

interface ClientEditorPresenter {
    val clientEditorState: StateFlow<ClientEditorUiState>
    fun activateNewClientEditor()
    fun activateClientEditor(clientId: UUID)
    fun updateClientEditorName(value: String)
    fun updateClientEditorPhone(value: String)
    fun updateClientEditorImportantInfo(value: String)
    fun updateClientEditorNote(value: String)
    fun revealClientEditorSource()
    fun updateClientEditorSource(value: String)
    fun clearClientEditorSource()
    fun openClientEditorBirthday()
    fun selectClientEditorBirthday(value: LocalDate)
    fun clearClientEditorBirthday()
    fun dismissClientEditorBirthday()
    fun saveClientEditor()
    fun retryClientEditor()
    fun saveClientEditorDespiteDuplicate()
    fun cancelClientEditorDuplicateWarning()
    fun requestClientEditorDismiss(): Boolean
    fun confirmClientEditorDiscard(): Boolean
    fun cancelClientEditorDiscard()
    fun consumeClientEditorSave(clientId: UUID): Boolean
}
