/*
 * Row data for one service in the catalog list, where the price may be absent.
 */
package app.velvitix.feature.services.ui

import java.util.UUID

data class ServiceListItemUiModel(
    val id: UUID,
    val title: String,
    val defaultDurationMinutes: Int,
    val defaultPriceMinor: Long?,
)
