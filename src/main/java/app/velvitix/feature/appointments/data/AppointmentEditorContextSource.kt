package app.velvitix.feature.appointments.data

import app.velvitix.core.data.mapper.EntityMappingResult
import kotlinx.coroutines.flow.Flow

/** Source of the snapshots the appointment editor works with. */
interface AppointmentEditorContextSource {
    /**
     * The request picks create-for-client or edit mode; each emission is a snapshot or a mapping
     * failure; Success(null) means the client or appointment was not found.
     */
    fun observe(
        request: AppointmentEditorRequest,
    ): Flow<EntityMappingResult<AppointmentEditorQuerySnapshot?>>
}
