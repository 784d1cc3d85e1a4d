/*
 * Boolean callback that requests dismissal of the client package editor and passes back the
 * package presenter's boolean result.
 */
package app.velvitix.app.navigation

import app.velvitix.feature.packages.ui.ClientPackagesPresenter

private class RequestPackageEditorDismissAction(
  private val presenter: ClientPackagesPresenter,
) : () -> Boolean {
  override fun invoke(): Boolean = presenter.requestClientPackageEditorDismiss()
}
