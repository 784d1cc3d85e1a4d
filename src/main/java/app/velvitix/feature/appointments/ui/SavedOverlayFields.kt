/*
 * Holds a saved overlay as strings; only packageId is nullable and defaults to null.
 */
package app.velvitix.feature.appointments.ui

internal data class SavedOverlayFields(
    val type: String,
    val option: String = "",
    val priceText: String = "",
    val packageId: String? = null,
)
