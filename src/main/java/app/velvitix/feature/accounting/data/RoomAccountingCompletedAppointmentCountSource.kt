/*
 * Exposes the count of completed appointments within a time window as a Flow, passing the window's
 * bounds straight to the appointment DAO.
 */
package app.velvitix.feature.accounting.data

import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.domain.time.InstantInterval
import kotlinx.coroutines.flow.Flow

internal class RoomAccountingCompletedAppointmentCountSource(
    private val appointmentDao: AppointmentDao,
) : AccountingCompletedAppointmentCountSource {
    /**
     * The end bound is exclusive, so an appointment at exactly endExclusive is not counted.
     */
    override fun observeCount(window: InstantInterval): Flow<Long> =
        appointmentDao.observeCompletedCountForAccounting(
            window.start,
            window.endExclusive,
        )
}
