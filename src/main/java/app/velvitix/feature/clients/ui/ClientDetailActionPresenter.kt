/*
 * Declares archive, restore and mutation-failure actions for a client detail view, whose
 * implementations publish the resulting state through clientDetailActionState as a StateFlow.
 */
package app.velvitix.feature.clients.ui

import java.util.UUID
import kotlinx.coroutines.flow.StateFlow

interface ClientDetailActionPresenter {
    val clientDetailActionState: StateFlow<ClientDetailActionUiState>

    fun requestClientArchive(clientId: UUID)

    fun dismissClientArchiveConfirmation()

    fun confirmClientArchive()

    fun restoreClient(clientId: UUID)

    fun dismissClientDetailMutationFailure()

    fun retryClientDetailAfterMutation()
}
