/*
 * Holds a service's title, duration and price in minor units, where a missing price is null.
 */
package app.velvitix.feature.services.ui

data class ServiceEditorBaseline(
    val title: String,
    val defaultDurationMinutes: Int,
    val defaultPriceMinor: Long?,
)
