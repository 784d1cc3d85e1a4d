/*
 * Holds service line drafts and a priceMinor that may be null.
 */
package app.velvitix.feature.appointments.domain

data class LastClientServiceSuggestion(
    val serviceLines: List<AppointmentServiceLineDraft>,
    val priceMinor: Long?,
)
