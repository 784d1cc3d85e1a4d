/*
 * Converts a domain service line to its entity, applies the applier's mapped step with the line's
 * id, then inserts the result.
 */
package app.velvitix.core.sync.mapping

import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.database.dao.AppointmentServiceLineDao
import app.velvitix.core.domain.model.AppointmentServiceLine

/** Inserts an appointment service line while applying an appointment. */
internal suspend fun insertAppointmentLine(
    lineDao: AppointmentServiceLineDao,
    applier: SyncWireRecordPersistenceApplier,
    line: AppointmentServiceLine,
) {
    // The with block is needed because mapped is only in scope inside the applier.
    val entity = with(applier) { line.toEntity().mapped(line.id) }
    lineDao.insert(entity)
}
