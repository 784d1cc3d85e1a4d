/*
 * Function object that passes the held client's id to the selection callback when invoked.
 */
package app.velvitix.feature.clients.ui

import java.util.UUID

internal class ClientSelectAction(
    private val onClientSelected: (UUID) -> Unit,
    private val client: ClientListItemUiModel,
) : () -> Unit {
    override fun invoke() {
        onClientSelected(client.id)
    }
}
