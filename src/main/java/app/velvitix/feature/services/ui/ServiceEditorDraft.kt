/*
 * Editable form values for a service, with the duration defaulting to 60 minutes.
 */
package app.velvitix.feature.services.ui

data class ServiceEditorDraft(
    val title: String = "",
    val defaultDurationMinutes: Int = 60,
    val priceText: String = "",
)
