package app.velvitix.core.sync.mapping

import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.database.dao.AppointmentServiceLineDao
import app.velvitix.core.database.entity.AppointmentServiceLineEntity
import app.velvitix.core.domain.model.AppointmentServiceLine

/** Updates an appointment service line while applying an appointment. */
internal suspend fun updateAppointmentLine(
    lineDao: AppointmentServiceLineDao,
    applier: SyncWireRecordPersistenceApplier,
    line: AppointmentServiceLine,
): Int {
    // The mapped result must be an AppointmentServiceLineEntity, or the cast throws before update
    // runs.
    val entity =
        with(applier) { line.toEntity().mapped(line.id) }.let { persisted ->
            persisted as AppointmentServiceLineEntity
        }
    // Returns the DAO's update count unchanged.
    return lineDao.update(entity)
}
