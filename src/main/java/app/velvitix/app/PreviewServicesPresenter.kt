/*
 * Implements ServicesPresenter with a catalog that is Ready with an empty list and an editor that
 * is Inactive. All commands do nothing, so neither flow ever emits a new value.
 */
package app.velvitix.app

import app.velvitix.feature.services.ui.ServiceEditorUiState
import app.velvitix.feature.services.ui.ServicesPresenter
import app.velvitix.feature.services.ui.ServicesUiState
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewServicesPresenter : ServicesPresenter {
    override val catalogState: StateFlow<ServicesUiState> =
        MutableStateFlow(ServicesUiState.Ready(services = emptyList()))
    override val editorState: StateFlow<ServiceEditorUiState> =
        MutableStateFlow(ServiceEditorUiState.Inactive)

    override fun activateCreate() = Unit

    override fun activateEdit(serviceId: UUID) = Unit

    override fun retryCatalog() = Unit

    override fun updateTitle(value: String) = Unit

    override fun updatePrice(value: String) = Unit

    override fun openDuration() = Unit

    /**
     * Accepts any durationMinutes, including zero or negative values, and discards it.
     */
    override fun selectDuration(durationMinutes: Int) = Unit

    override fun dismissDuration() = Unit

    override fun save() = Unit

    /**
     * Returns false for every serviceId, while deactivate below returns true unconditionally.
     */
    override fun consumeSave(serviceId: UUID): Boolean = false

    override fun retryEditor() = Unit

    override fun deactivate(): Boolean = true
}
