package app.velvitix.feature.appointments.data

import app.velvitix.core.data.mapper.EntityMappingResult
import kotlinx.coroutines.flow.Flow

/** Source of the snapshots the appointment editor works with. */
interface AppointmentEditorContextSource {
    /**
     * The request picks create-for-client or edit mode; each emission is a snapshot or a mapping
     * failure.
     */
    fun observe(
        request: AppointmentEditorRequest,
    ): Flow<EntityMappingResult<AppointmentEditorQuerySnapshot>>
}
