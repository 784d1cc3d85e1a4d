/*
 * Boolean callback reporting whether the package presenter owns a general client package editor
 * session, asked again on each call.
 */
package app.velvitix.app.navigation

import app.velvitix.feature.packages.ui.ClientPackagesPresenter

private class OwnsPackageEditorSessionCheck(
  private val presenter: ClientPackagesPresenter,
) : () -> Boolean {
  override fun invoke(): Boolean = presenter.ownsGeneralClientPackageEditorSession()
}
