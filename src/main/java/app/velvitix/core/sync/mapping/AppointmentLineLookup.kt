package app.velvitix.core.sync.mapping

import app.velvitix.core.database.dao.AppointmentServiceLineDao
import app.velvitix.core.database.entity.AppointmentServiceLineEntity
import java.util.UUID

/** Looks up an appointment service line by id while applying an appointment. */
internal suspend fun findAppointmentLine(
    lineDao: AppointmentServiceLineDao,
    uuid: UUID,
): AppointmentServiceLineEntity? = lineDao.getById(uuid)
