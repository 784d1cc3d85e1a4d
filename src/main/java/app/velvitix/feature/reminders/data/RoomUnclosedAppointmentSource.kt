/*
 * Loads the appointments the DAO reports as open candidates starting at or before the delivery
 * instant, running the query on the injected dispatcher, and converts each entity into the domain
 * model.
 */
package app.velvitix.feature.reminders.data

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.domain.model.Appointment
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.time.Instant

class RoomUnclosedAppointmentSource(
    private val appointmentDao: AppointmentDao,
    private val ioDispatcher: CoroutineDispatcher,
) : UnclosedAppointmentSource {
    override suspend fun openAppointmentCandidates(deliveryAt: Instant): List<Appointment> =
        withContext(ioDispatcher) {
            appointmentDao
                .getOpenCandidatesStartingAtOrBefore(deliveryAt)
                .mapNotNull { entity ->
                    entity
                        .toDomain()
                        .let { result -> if (result is EntityMappingResult.Success) result.value else null }
                }
        }
}
