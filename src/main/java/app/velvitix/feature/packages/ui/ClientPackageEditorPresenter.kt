/*
 * Defines what the package editor screen asks of its presenter, with the screen state published as
 * a StateFlow. Members keyed by client serve client-bound editing, and the overloads without a
 * client id serve general editing. Those general members, plus ownership checks and client
 * selection, have defaults that do nothing, report false or allow dismissal, so an implementation
 * can skip general editing by not overriding them.
 */
package app.velvitix.feature.packages.ui

import java.time.LocalDate
import java.util.UUID

import kotlinx.coroutines.flow.StateFlow

interface ClientPackageEditorPresenter {
    val clientPackageEditorState: StateFlow<ClientPackageEditorUiState>

    fun activateNewClientPackageEditor(clientId: UUID)

    fun activateNewClientPackageEditor() {}

    fun ownsClientPackageEditorSession(clientId: UUID): Boolean = false

    fun ownsGeneralClientPackageEditorSession(): Boolean = false

    fun retryClientPackageEditorLoad()

    fun updateClientPackageEditorTitle(value: String)

    fun decreaseClientPackageEditorUnits()

    fun increaseClientPackageEditorUnits()

    fun updateClientPackageEditorPrice(value: String)

    fun selectClientPackageEditorClient(clientId: UUID): Boolean = false

    fun openClientPackageEditorDate(field: ClientPackageEditorDateField)

    fun selectClientPackageEditorDate(value: LocalDate)

    fun dismissClientPackageEditorDate()

    fun setClientPackageEditorDateEnabled(field: ClientPackageEditorDateField, enabled: Boolean)

    fun saveClientPackageEditor()

    /**
     * Reports whether the save result for this client and package was taken, so each save is
     * handled once.
     */
    fun consumeClientPackageEditorSave(clientId: UUID, packageId: UUID): Boolean

    fun consumeClientPackageEditorSave(packageId: UUID): Boolean = false

    fun requestClientPackageEditorDismiss(clientId: UUID): Boolean

    /**
     * With no override, leaving general editing is always allowed.
     */
    fun requestClientPackageEditorDismiss(): Boolean = true

    fun isClientPackageEditorRouteDismissBlocked(): Boolean = false
}
