/*
 * Drives both the service catalog and the editor through two observed state flows. UI events come
 * in as calls, and deactivate and consumeSave report back through a Boolean result.
 */
package app.velvitix.feature.services.ui

import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

interface ServicesPresenter {
    val catalogState: StateFlow<ServicesUiState>
    val editorState: StateFlow<ServiceEditorUiState>

    fun retryCatalog()
    fun activateCreate()
    fun activateEdit(serviceId: UUID)
    fun retryEditor()
    fun deactivate(): Boolean
    fun updateTitle(value: String)
    fun openDuration()
    fun dismissDuration()
    fun selectDuration(durationMinutes: Int)
    fun updatePrice(value: String)
    fun save()
    fun consumeSave(serviceId: UUID): Boolean
}
