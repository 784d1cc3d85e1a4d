/*
 * Carries the draft, the search text and the input flags to create, which restores them in place
 * of the defaults.
 */
package app.velvitix.feature.appointments.domain

data class AppointmentEditorRestoredDraft(
    val draft: AppointmentEditorDraft,
    val serviceSearchText: String,
    val isLastServicesSuggestionHidden: Boolean,
    val hasManualDurationOverride: Boolean,
    val hasManualPriceOverride: Boolean,
)
