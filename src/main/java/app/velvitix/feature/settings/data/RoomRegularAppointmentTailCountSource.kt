/*
 * Reads open appointment series tail rows from the given instant through the DAO, on the injected
 * dispatcher, and reduces them to their series ids for RegularAppointmentTailCounts.from.
 */
package app.velvitix.feature.settings.data

import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.database.entity.AppointmentSeriesTailRow
import app.velvitix.core.domain.scheduling.RegularAppointmentTailCounts
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.time.Instant

internal class RoomRegularAppointmentTailCountSource(
    private val appointmentDao: AppointmentDao,
    private val computationDispatcher: CoroutineDispatcher,
) : RegularAppointmentTailCountSource {

    override suspend fun loadTailCounts(
        startInclusive: Instant,
    ): RegularAppointmentTailCounts = withContext(computationDispatcher) {
        val rows = appointmentDao.getOpenSeriesTailRows(startInclusive)
        // Each row passes on exactly one series id, repeats included; how those ids become counts
        // is left to from.
        RegularAppointmentTailCounts.from(
            rows.map(AppointmentSeriesTailRow::seriesId),
        )
    }
}
