/*
 * Streams the count of completed appointments that fall in a given instant window.
 */
package app.velvitix.feature.accounting.data

import app.velvitix.core.domain.time.InstantInterval
import kotlinx.coroutines.flow.Flow

internal interface AccountingCompletedAppointmentCountSource {
    fun observeCount(window: InstantInterval): Flow<Long>
}
