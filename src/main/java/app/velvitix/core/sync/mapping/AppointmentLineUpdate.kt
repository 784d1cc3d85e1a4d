/*
 * Converts a domain service line to its entity, runs it through the applier's mapped step with the
 * line's id, then updates it.
 */
package app.velvitix.core.sync.mapping

import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.database.dao.AppointmentServiceLineDao
import app.velvitix.core.domain.model.AppointmentServiceLine

/** Updates an appointment service line while applying an appointment. */
internal suspend fun updateAppointmentLine(
    lineDao: AppointmentServiceLineDao,
    applier: SyncWireRecordPersistenceApplier,
    line: AppointmentServiceLine,
): Int {
    val entity = with(applier) { line.toEntity().mapped(line.id) }
    // The DAO's Int result is passed back unchanged to the caller.
    return lineDao.update(entity)
}
