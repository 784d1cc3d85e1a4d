/*
 * Click action for a package row: calling it passes the wrapped client package's id to
 * onOpenPackage.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.feature.clients.domain.ClientPackageDetail
import java.util.UUID

internal class PackageRowOpenAction(
    private val onOpenPackage: (UUID) -> Unit,
    private val detail: ClientPackageDetail,
) : () -> Unit {
    override fun invoke() {
        onOpenPackage(detail.clientPackage.id)
    }
}
