/*
 * The outcome of staging a series change is either an approval with an optional series id, member
 * replacements and expansion values, or a rejection.
 */
package app.velvitix.feature.appointments.data

import java.util.UUID

internal sealed interface AppointmentSeriesStagingDecision {
    /**
     * Each field defaults to null or an empty list.
     */
    data class Approved(
        val seriesId: UUID? = null,
        val memberUpdates: List<AppointmentSeriesMemberUpdate> = emptyList(),
        val expansion: AppointmentSeriesExpansionValues? = null
    ) : AppointmentSeriesStagingDecision

    data class Rejected(val rejection: AppointmentMutationRejection) :
        AppointmentSeriesStagingDecision
}
