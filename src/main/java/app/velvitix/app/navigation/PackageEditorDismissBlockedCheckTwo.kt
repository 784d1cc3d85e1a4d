/*
 * Returns the package presenter's answer on whether dismissing the client package editor route is
 * currently blocked.
 */
package app.velvitix.app.navigation

import app.velvitix.feature.packages.ui.ClientPackagesPresenter

private class PackageEditorDismissBlockedCheckTwo(
  private val presenter: ClientPackagesPresenter,
) : () -> Boolean {
  override fun invoke(): Boolean = presenter.isClientPackageEditorRouteDismissBlocked()
}
