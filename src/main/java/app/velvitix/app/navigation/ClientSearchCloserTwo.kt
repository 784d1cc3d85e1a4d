/*
 * Closes the active client list's search through the clients presenter; as a suspend operator it
 * runs only inside a coroutine.
 */
package app.velvitix.app.navigation

import app.velvitix.feature.clients.domain.ClientListScope
import app.velvitix.feature.clients.ui.ClientsPresenter

private class ClientSearchCloserTwo(
  private val clientsPresenter: ClientsPresenter,
) {
  suspend operator fun invoke() {
    clientsPresenter.closeSearch(ClientListScope.ACTIVE)
  }
}
