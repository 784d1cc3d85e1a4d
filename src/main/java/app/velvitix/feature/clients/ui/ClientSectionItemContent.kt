/*
 * Renders the client at the given index as a row. It hides the divider on the section's last row
 * and gives the row a remembered ClientSelectAction as its click handler.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import java.time.ZoneId
import java.util.Locale
import java.util.UUID

@Composable
internal fun LazyItemScope.ClientSectionItemContent(
    items: List<ClientListItemUiModel>,
    isArchive: Boolean,
    archivedDateZoneId: ZoneId,
    archivedDateLocale: Locale,
    section: ClientListSectionUiModel,
    onClientSelected: (UUID) -> Unit,
    index: Int,
) {
    val client = items[index]
    // The divider is left out only when index equals section.clients.lastIndex, so the comparison
    // is against the section's list rather than against items.
    ClientRow(
        client = client,
        isArchive = isArchive,
        archivedDateZoneId = archivedDateZoneId,
        archivedDateLocale = archivedDateLocale,
        showDivider = index != section.clients.lastIndex,
        onClick = remember(onClientSelected, client) {
            ClientSelectAction(
                onClientSelected = onClientSelected,
                client = client,
            )
        },
    )
}
