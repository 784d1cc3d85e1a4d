/*
 * Merges the active-client stream with the completed-appointment count for one window into a
 * dashboard snapshot. A client mapping failure is passed on as it is and the count is dropped;
 * otherwise both values form the snapshot.
 */
package app.velvitix.feature.accounting.data

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.ClientRepository
import app.velvitix.core.domain.time.InstantInterval
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

internal class AccountingDashboardQueries(
    private val clientRepository: ClientRepository,
    private val completedAppointmentCountSource: AccountingCompletedAppointmentCountSource,
) : app.velvitix.feature.accounting.data.AccountingDashboardReadSource {

    /**
     * combine emits only after both flows have emitted once, then again on each new value from
     * either. distinctUntilChanged then drops a result equal to the previous one, such as the same
     * count re-emitted with an unchanged client list.
     */
    override fun observe(
        window: InstantInterval,
    ): Flow<EntityMappingResult<AccountingDashboardQuerySnapshot>> =
        combine(
            clientRepository.observeActive(),
            completedAppointmentCountSource.observeCount(window = window),
        ) { clientsResult, completedAppointmentCount ->
            when (clientsResult) {
                is EntityMappingResult.Failure -> clientsResult
                is EntityMappingResult.Success -> EntityMappingResult.Success(
                    AccountingDashboardQuerySnapshot(
                        activeClients = clientsResult.value,
                        completedAppointmentCount = completedAppointmentCount,
                    ),
                )
            }
        }.distinctUntilChanged()
}
