/*
 * Binds a client package editor presenter to its Compose screen in two variants: one scoped to a
 * single client id, and one general editor that can open a client picker. Each variant activates
 * the editor on entering composition and collects the presenter's state with lifecycle awareness.
 * Before rendering, it replaces retained state outside its scope with a loading state. A saved
 * package id in a Ready state reaches onSaved only after the presenter accepts its consumption.
 * Back and close first clear focus and hide the keyboard, then close only if the presenter allows
 * it.
 */
package app.velvitix.feature.packages.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID

/**
 * Client-scoped entry point. clientId selects the editor session and also decides which retained
 * state may be shown.
 */
@Composable
fun ClientPackageEditorDestination(
    presenter: ClientPackageEditorPresenter,
    clientId: UUID,
    onClose: () -> Unit,
    onSaved: (UUID) -> Unit,
) {
    // Keyed on clientId, so activation runs on entering composition and again whenever the
    // destination switches to another client.
    LaunchedEffect(clientId) {
        presenter.activateNewClientPackageEditor(clientId)
    }

    val uiState by presenter.clientPackageEditorState.collectAsStateWithLifecycle()
    // Filtering runs before anything else reads the state, so the save check below and the screen
    // both see the same scoped value.
    val state = uiState.forClientOrLoading(clientId)
    // Перед закрытием редактора сбрасываем фокус и скрываем клавиатуру.
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Non-null only for a Ready state that passed the client filter. Any other state yields null,
    // and the effect below then does nothing.
    val savedPackageId = (state as? ClientPackageEditorUiState.Ready)?.savedPackageId
    // Keying on both values restarts the effect when a new save id appears. onSaved fires only
    // when the presenter returns true for this client and id.
    LaunchedEffect(clientId, savedPackageId) {
        if (
            savedPackageId != null &&
            presenter.consumeClientPackageEditorSave(clientId, savedPackageId)
        ) {
            onSaved(savedPackageId)
        }
    }
    BackHandler {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        // The presenter decides whether closing is allowed. On false the editor stays open, but
        // focus and keyboard are already cleared.
        if (presenter.requestClientPackageEditorDismiss(clientId)) {
            onClose()
        }
    }

    // The close button repeats the back handler's sequence, so both routes close the editor the
    // same way.
    ClientPackageEditorScreen(
        state = state,
        locale = LocalLocale.current.platformLocale,
        onClose = {
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
            if (presenter.requestClientPackageEditorDismiss(clientId)) onClose()
        },
        onRetryLoad = presenter::retryClientPackageEditorLoad,
        onTitleChange = presenter::updateClientPackageEditorTitle,
        onPriceChange = presenter::updateClientPackageEditorPrice,
        onDecreaseUnits = presenter::decreaseClientPackageEditorUnits,
        onIncreaseUnits = presenter::increaseClientPackageEditorUnits,
        onSetDateEnabled = presenter::setClientPackageEditorDateEnabled,
        onOpenDate = presenter::openClientPackageEditorDate,
        onSelectDate = presenter::selectClientPackageEditorDate,
        onDismissDate = presenter::dismissClientPackageEditorDate,
        onSave = presenter::saveClientPackageEditor,
    )
}

/**
 * Retained screen state может содержать snapshot другого client owner во время смены
 * destination. Подмена происходит до раскладки и ввода, поэтому пользователь не получит
 * пакет предыдущего клиента или not-found client другого scope.
 */
private fun ClientPackageEditorUiState.forClientOrLoading(clientId: UUID): ClientPackageEditorUiState =
    when (this) {
        // Example: a Ready state for client A reaching the destination for client B becomes
        // Loading(B). A Ready general editor is also replaced, even when its client matches,
        // because isGeneral is checked.
        ClientPackageEditorUiState.Inactive -> ClientPackageEditorUiState.Loading(clientId)
        is ClientPackageEditorUiState.Loading -> takeIf { it.clientId == clientId } ?: ClientPackageEditorUiState.Loading(clientId)
        is ClientPackageEditorUiState.NotFound -> takeIf { it.clientId == clientId } ?: ClientPackageEditorUiState.Loading(clientId)
        is ClientPackageEditorUiState.Archived -> takeIf { it.client.id == clientId } ?: ClientPackageEditorUiState.Loading(clientId)
        is ClientPackageEditorUiState.Failed -> takeIf { it.clientId == clientId } ?: ClientPackageEditorUiState.Loading(clientId)
        is ClientPackageEditorUiState.Ready -> takeIf { it.client?.id == clientId && !it.isGeneral } ?: ClientPackageEditorUiState.Loading(clientId)
    }

/** Глобальный destination не использует identity клиента как дополнительную область transient state. */
@Composable
fun GeneralClientPackageEditorDestination(
    presenter: ClientPackageEditorPresenter,
    onOpenClientPicker: () -> Unit,
    onClose: () -> Unit,
    onSaved: (UUID) -> Unit,
) {
    // Keyed on Unit, so activation without a client runs once per entry into composition.
    LaunchedEffect(Unit) {
        presenter.activateNewClientPackageEditor()
    }

    val uiState by presenter.clientPackageEditorState.collectAsStateWithLifecycle()
    // Unlike the client variant, only Ready states are filtered here.
    val state = uiState.forGeneralOrLoading()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val savedPackageId = (state as? ClientPackageEditorUiState.Ready)?.savedPackageId
    LaunchedEffect(savedPackageId) {
        // Same hand-off rule as the client variant, using the presenter overloads without a client
        // id.
        if (savedPackageId != null && presenter.consumeClientPackageEditorSave(savedPackageId)) {
            onSaved(savedPackageId)
        }
    }
    BackHandler {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        if (presenter.requestClientPackageEditorDismiss()) onClose()
    }

    ClientPackageEditorScreen(
        state = state,
        locale = LocalLocale.current.platformLocale,
        onClose = {
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
            if (presenter.requestClientPackageEditorDismiss()) onClose()
        },
        onRetryLoad = presenter::retryClientPackageEditorLoad,
        onTitleChange = presenter::updateClientPackageEditorTitle,
        onPriceChange = presenter::updateClientPackageEditorPrice,
        onDecreaseUnits = presenter::decreaseClientPackageEditorUnits,
        onIncreaseUnits = presenter::increaseClientPackageEditorUnits,
        onSetDateEnabled = presenter::setClientPackageEditorDateEnabled,
        onOpenDate = presenter::openClientPackageEditorDate,
        onSelectDate = presenter::selectClientPackageEditorDate,
        onDismissDate = presenter::dismissClientPackageEditorDate,
        onSave = presenter::saveClientPackageEditor,
        onOpenClientPicker = onOpenClientPicker,
    )
}

private fun ClientPackageEditorUiState.forGeneralOrLoading(): ClientPackageEditorUiState =
    when (this) {
        // Non-Ready states pass through unchanged, whatever client they carry. A Ready state that
        // is not general becomes Loading(null).
        ClientPackageEditorUiState.Inactive -> ClientPackageEditorUiState.Loading(clientId = null)
        is ClientPackageEditorUiState.Loading,
        is ClientPackageEditorUiState.NotFound,
        is ClientPackageEditorUiState.Archived,
        is ClientPackageEditorUiState.Failed,
            -> this
        is ClientPackageEditorUiState.Ready -> takeIf { it.isGeneral }
            ?: ClientPackageEditorUiState.Loading(clientId = null)
    }
