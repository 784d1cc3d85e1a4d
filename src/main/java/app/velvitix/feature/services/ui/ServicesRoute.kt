/*
 * Two composable destinations connect ServicesPresenter state flows to screens. The catalog
 * destination forwards catalog state and a retry callback. The editor destination activates the
 * presenter for create or edit mode and shows state from another mode as loading. It finishes once
 * the presenter accepts a save. Back and close go through deactivate, so leaving happens only when
 * the presenter allows it.
 */
package app.velvitix.feature.services.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID

@Composable
internal fun ServicesDestination(
    presenter: ServicesPresenter,
    onBack: () -> Unit,
    onCreateService: () -> Unit,
    onServiceSelected: (UUID) -> Unit,
) {
    val catalogState by presenter.catalogState.collectAsStateWithLifecycle()
    ServicesScreen(
        state = catalogState,
        onBack = onBack,
        onCreateService = onCreateService,
        onServiceSelected = onServiceSelected,
        onRetry = presenter::retryCatalog,
    )
}

@Composable
internal fun ServiceEditorDestination(
    presenter: ServicesPresenter,
    mode: ServiceEditorMode,
    onFinished: () -> Unit,
) {
    // Keyed on mode, so activation runs again only when the mode changes, not on every
    // recomposition.
    LaunchedEffect(mode) {
        when (mode) {
            ServiceEditorMode.Create -> presenter.activateCreate()
            is ServiceEditorMode.Edit -> presenter.activateEdit(mode.serviceId)
        }
    }
    val editorState by presenter.editorState.collectAsStateWithLifecycle()
    // Right after activation, the flow may still hold another mode's state, for example Edit(a)
    // data when Edit(b) is requested, so that state is shown as loading.
    val visibleState = forModeOrLoading(editorState, mode)
    val savedServiceId = (visibleState as? ServiceEditorUiState.Ready)?.savedServiceId
    // Keyed on both values, so a new saved id, or the same id under a new mode, is consumed again.
    // onFinished runs only when consumeSave returns true.
    LaunchedEffect(mode, savedServiceId) {
        savedServiceId?.let { serviceId ->
            if (presenter.consumeSave(serviceId)) {
                onFinished()
            }
        }
    }

    // System back and the close button both end up here.
    fun requestDismiss() {
        if (presenter.deactivate()) {
            onFinished()
        }
    }

    BackHandler(onBack = ::requestDismiss)
    ServiceEditorScreen(
        state = visibleState,
        onClose = ::requestDismiss,
        onRetryLoad = presenter::retryEditor,
        onTitleChange = presenter::updateTitle,
        onOpenDurationPicker = presenter::openDuration,
        onDurationSelected = presenter::selectDuration,
        onDismissDurationPicker = presenter::dismissDuration,
        onPriceChange = presenter::updatePrice,
        onSave = presenter::save,
    )
}

// Shows a loading state until the editor state belongs to the requested mode.
private fun forModeOrLoading(
    state: ServiceEditorUiState,
    mode: ServiceEditorMode,
): ServiceEditorUiState = when (state) {
    // Inactive carries no mode, so it always becomes Loading for the requested mode.
    ServiceEditorUiState.Inactive -> ServiceEditorUiState.Loading(mode)
    is ServiceEditorUiState.Loading ->
        if (state.mode != mode) ServiceEditorUiState.Loading(mode) else state
    is ServiceEditorUiState.LoadFailed ->
        if (state.mode != mode) ServiceEditorUiState.Loading(mode) else state
    is ServiceEditorUiState.Ready -> if (state.mode != mode) {
        ServiceEditorUiState.Loading(mode)
    } else {
        state
    }
}
