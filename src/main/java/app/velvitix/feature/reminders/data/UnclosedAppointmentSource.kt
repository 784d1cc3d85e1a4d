/*
 * Contract for fetching open appointments relevant to a reminder delivered at a given instant.
 */
package app.velvitix.feature.reminders.data

import app.velvitix.core.domain.model.Appointment
import java.time.Instant

interface UnclosedAppointmentSource {
    suspend fun openAppointmentCandidates(deliveryAt: Instant): List<Appointment>
}
