/*
 * Wraps the package presenter as a plain no-argument callback that opens a new client package
 * editor.
 */
package app.velvitix.app.navigation

import app.velvitix.feature.packages.ui.ClientPackagesPresenter

private class ActivatePackageEditorAction(
  private val presenter: ClientPackagesPresenter,
) : () -> Unit {
  override fun invoke() {
    presenter.activateNewClientPackageEditor()
  }
}
