/*
 * Opens the editor that matches the accounting picker's chosen action, either the general payment
 * editor or a new client package editor, then closes the search on the active client list.
 */
package app.velvitix.app.navigation

import app.velvitix.feature.accounting.ui.ClientAccountingPresenter
import app.velvitix.feature.clients.domain.ClientListScope
import app.velvitix.feature.clients.ui.ClientsPresenter
import app.velvitix.feature.packages.ui.ClientPackagesPresenter

private class AccountingPickerSelectionAction(
  private val action: AccountingClientPickerAction,
  private val clientAccountingPresenter: ClientAccountingPresenter,
  private val clientPackagesPresenter: ClientPackagesPresenter,
  private val clientsPresenter: ClientsPresenter,
) {
  suspend operator fun invoke() {
    when (action) {
      AccountingClientPickerAction.PAYMENT ->
        clientAccountingPresenter.activateGeneralPaymentEditor()

      AccountingClientPickerAction.PACKAGE ->
        clientPackagesPresenter.activateNewClientPackageEditor()
    }
    // The search closes after the editor call, whichever branch ran.
    clientsPresenter.closeSearch(ClientListScope.ACTIVE)
  }
}
