/*
 * Connects a client editor presenter to the Compose screen for creating or editing a client.
 * Whenever the mode changes, it starts the matching editor session and reads the presenter's state
 * flow with lifecycle awareness. Any state that belongs to a different mode is replaced with
 * loading. When a ready state carries a saved client id, that save goes through the presenter
 * first and is then reported to the caller. Back presses, the close button and discard
 * confirmation leave the screen only when the presenter agrees.
 */
package app.velvitix.feature.clients.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalLocale
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.velvitix.core.common.id.toUuidOrNull

import java.util.UUID

@Composable
fun ClientEditorDestination(
    presenter: ClientEditorPresenter,
    mode: ClientEditorMode,
    onFinished: () -> Unit,
    onSaved: ((UUID) -> Unit)? = null,
) {
    // Keyed on mode, so activation runs again only when the mode changes by equality, not on every
    // recomposition.
    LaunchedEffect(mode) {
        when (mode) {
            ClientEditorMode.Create -> presenter.activateNewClientEditor()
            is ClientEditorMode.Edit -> presenter.activateClientEditor(mode.clientId)
        }
    }

    // For example, say a Ready state for one client is still in the flow after switching to Edit
    // for another client. The screen then shows Loading for the new mode instead of the old form.
    val state = presenter.clientEditorState.collectAsStateWithLifecycle().value.forModeOrLoading(mode)
    val ready = state as? ClientEditorUiState.Ready
    val savedClientId = ready?.savedClientId

    // Keyed on both values, so a new saved id triggers this again. The callbacks run only when
    // consumeClientEditorSave returns true for that id.
    LaunchedEffect(mode, savedClientId) {
        savedClientId?.let { clientId ->
            if (!presenter.consumeClientEditorSave(clientId)) {
                return@let
            }

            // onSaved takes precedence over onFinished, so a caller that passes onSaved must
            // handle leaving the editor itself.
            if (onSaved != null) {
                onSaved(clientId)
                return@let
            }

            onFinished()
        }
    }

    BackHandler {
        presenter.requestDismiss(onFinished)
    }

    ClientEditorScreen(
        state = state,
        locale = LocalLocale.current.platformLocale,
        onClose = {
            presenter.requestDismiss(onFinished)
        },
        onRetryLoad = presenter::retryClientEditor,
        onNameChange = presenter::updateClientEditorName,
        onPhoneChange = presenter::updateClientEditorPhone,
        onImportantInfoChange = presenter::updateClientEditorImportantInfo,
        onNoteChange = presenter::updateClientEditorNote,
        onSourceChange = presenter::updateClientEditorSource,
        onRevealSource = presenter::revealClientEditorSource,
        onClearSource = presenter::clearClientEditorSource,
        onOpenBirthday = presenter::openClientEditorBirthday,
        onSelectBirthday = presenter::selectClientEditorBirthday,
        onDismissBirthday = presenter::dismissClientEditorBirthday,
        onClearBirthday = presenter::clearClientEditorBirthday,
        onSave = presenter::saveClientEditor,
        onCancelDuplicate = presenter::cancelClientEditorDuplicateWarning,
        onSaveDespiteDuplicate = presenter::saveClientEditorDespiteDuplicate,
        onCancelDiscard = presenter::cancelClientEditorDiscard,
        onConfirmDiscard = {
            if (presenter.confirmClientEditorDiscard()) {
                onFinished()
            }
        },
    )
}

/**
 * The back handler and the close button both use this, so they follow the same rule: when
 * requestClientEditorDismiss returns false, the screen stays open.
 */
private fun ClientEditorPresenter.requestDismiss(onFinished: () -> Unit) {
    if (requestClientEditorDismiss()) {
        onFinished()
    }
}

/**
 * Public wrapper that delegates to the shared toUuidOrNull extension.
 */
fun String.toClientEditorUuidOrNull(): UUID? = toUuidOrNull()

// A state that belongs to another mode (or no editor at all) is shown as loading for the requested mode.
private fun ClientEditorUiState.forModeOrLoading(
    mode: ClientEditorMode,
): ClientEditorUiState =
    when (this) {
        ClientEditorUiState.Inactive -> ClientEditorUiState.Loading(mode)
        is ClientEditorUiState.Loading -> takeIf { value -> value.mode == mode }
            ?: ClientEditorUiState.Loading(mode)
        is ClientEditorUiState.LoadFailed -> takeIf { value -> value.mode == mode }
            ?: ClientEditorUiState.Loading(mode)
        is ClientEditorUiState.Ready -> takeIf { value -> value.mode == mode }
            ?: ClientEditorUiState.Loading(mode)
    }
