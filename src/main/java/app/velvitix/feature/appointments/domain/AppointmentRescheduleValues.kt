package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import java.time.Instant
import java.util.UUID

/**
 * Builds a domain submission from persisted appointment/service-line state without UI fields.
 *
 * Only time and duration change. Returns null when the service name composed from the stored
 * lines differs from the appointment's stored service name.
 */
object AppointmentRescheduleValues {
    fun submissionOrNull(
        appointment: Appointment,
        serviceLines: List<AppointmentServiceLine>,
        startsAt: Instant,
        durationMinutes: Int,
        newLineId: () -> UUID,
    ): AppointmentEditorSubmission? {
        // Drafts are rebuilt from the stored lines, with newLineId supplying ids where needed.
        val drafts = AppointmentServiceRules.lineDrafts(appointment, serviceLines, newLineId)
        val composedServiceName = AppointmentServiceRules.appointmentServiceName(drafts)
        // An empty line list skips the name check. Otherwise, a stored name that no longer matches
        // its lines yields null.
        if (drafts.isNotEmpty() && composedServiceName != appointment.serviceName) return null
        // Price, note and planned package come from the stored appointment. Only startsAt and
        // durationMinutes come from the caller.
        return AppointmentEditorSubmission(
            appointmentId = appointment.id,
            clientId = appointment.clientId,
            startsAt = startsAt,
            durationMinutes = durationMinutes,
            serviceName = composedServiceName,
            priceMinor = appointment.priceMinor,
            note = appointment.note,
            plannedPackageId = appointment.plannedPackageId,
            serviceLines = drafts,
        )
    }
}
