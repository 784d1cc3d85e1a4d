/*
 * Closed set of outcomes an appointment editor emits, so an exhaustive when must handle single or
 * series submission, a client change, and dismissal.
 */
package app.velvitix.feature.appointments.domain

import java.time.Instant

sealed interface AppointmentEditorEffect {
    data class Submit(
        val submission: AppointmentEditorSubmission,
    ) : AppointmentEditorEffect

    data class ChangeClient(
        val restoredDraft: AppointmentEditorRestoredDraft,
    ) : AppointmentEditorEffect

    /**
     * Reuses the submission type from Submit and adds the series' start instants.
     */
    data class SubmitSeries(
        val submission: AppointmentEditorSubmission,
        val startDates: List<Instant>,
    ) : AppointmentEditorEffect

    data object Dismiss : AppointmentEditorEffect
}
