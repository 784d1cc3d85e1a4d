/*
 * Draws one client package as an object that can stand in for a ColumnScope content lambda. It
 * shows the package through ClientDetailPackageRow with the projection's client name, and its
 * click action reports the package id through PackageRowOpenAction.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.velvitix.feature.clients.domain.ClientDetailProjection
import app.velvitix.feature.clients.domain.ClientPackageDetail
import java.util.UUID

internal class PackageRowContent(
    private val detail: ClientPackageDetail,
    private val projection: ClientDetailProjection,
    private val formatter: ClientDetailFormatter,
    private val interactionsEnabled: Boolean,
    private val onOpenPackage: (UUID) -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(clientDetailCard: ColumnScope) {
        ClientDetailPackageRow(
            detail = detail,
            clientName = projection.client.name,
            formatter = formatter,
            interactionsEnabled = interactionsEnabled,
            onOpenPackage = remember(onOpenPackage, detail) {
                // Remembered with onOpenPackage and detail as keys, so the same action instance is
                // reused until either of them changes.
                PackageRowOpenAction(onOpenPackage, detail)
            },
        )
    }
}
