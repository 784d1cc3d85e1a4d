/*
 * Renders the package entry at a given index of a mixed list of history items, shaped as item
 * content for a lazy list. The element is placed in a ClientDetailCard and shown through
 * ClientDetailPackageRow with the projection's client name and a remembered package click action.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.velvitix.feature.clients.domain.ClientDetailProjection
import app.velvitix.feature.clients.domain.ClientPackageDetail
import java.util.UUID

internal class ClientHistoryPackageItem(
    private val items: List<Any>,
    private val projection: ClientDetailProjection,
    private val formatter: ClientDetailFormatter,
    private val interactionsEnabled: Boolean,
    private val onOpenPackage: (UUID) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope, index: Int) {
        // The cast throws ClassCastException unless the element at this index is a
        // ClientPackageDetail, so the caller must only use indexes that point at package entries.
        val detail = items[index] as ClientPackageDetail
        ClientDetailCard {
            ClientDetailPackageRow(
                detail = detail,
                clientName = projection.client.name,
                formatter = formatter,
                interactionsEnabled = interactionsEnabled,
                onOpenPackage = remember(onOpenPackage, detail) {
                    PackageRowOpenAction(onOpenPackage, detail)
                },
            )
        }
    }
}
