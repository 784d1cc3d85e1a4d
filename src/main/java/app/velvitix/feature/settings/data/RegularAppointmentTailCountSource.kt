package app.velvitix.feature.settings.data

import app.velvitix.core.domain.scheduling.RegularAppointmentTailCounts
import java.time.Instant

/** Source of the counts of open regular appointment series tails. */
fun interface RegularAppointmentTailCountSource {
    /**
     * Implementations count tails from startInclusive onward; a tail at exactly that instant is
     * included.
     */
    suspend fun loadTailCounts(startInclusive: Instant): RegularAppointmentTailCounts
}
