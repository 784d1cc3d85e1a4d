/*
 * Declares read-only streams of appointments, each wrapped in an EntityMappingResult so a mapping
 * failure arrives as a value; lookups go by id, by client or by instant window.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.time.InstantInterval
import kotlinx.coroutines.flow.Flow
import java.util.UUID

interface AppointmentRepository {
    fun observeById(id: UUID): Flow<EntityMappingResult<Appointment?>>

    fun observeVisibleForClient(clientId: UUID): Flow<EntityMappingResult<List<Appointment>>>

    fun observeVisibleInWindow(window: InstantInterval): Flow<EntityMappingResult<List<Appointment>>>
}
