package app.velvitix.feature.accounting.data

import app.velvitix.core.domain.model.Client

/**
 * Active clients together with the number of appointments completed in the queried window.
 */
data class AccountingDashboardQuerySnapshot(
    val activeClients: List<Client>,
    val completedAppointmentCount: Long,
)
