package app.velvitix.core.sync.mapping

import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.database.dao.AppointmentServiceLineDao
import app.velvitix.core.database.entity.AppointmentServiceLineEntity
import app.velvitix.core.domain.model.AppointmentServiceLine

/** Inserts an appointment service line while applying an appointment. */
internal suspend fun insertAppointmentLine(
    lineDao: AppointmentServiceLineDao,
    applier: SyncWireRecordPersistenceApplier,
    line: AppointmentServiceLine,
) {
    // The mapped result is cast back to the entity type, so any other type throws
    // ClassCastException before the insert.
    val entity =
        with(applier) { line.toEntity().mapped(line.id) }.let { persisted ->
            persisted as AppointmentServiceLineEntity
        }
    lineDao.insert(entity)
}
