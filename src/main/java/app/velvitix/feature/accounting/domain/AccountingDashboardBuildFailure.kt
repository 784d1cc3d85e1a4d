/*
 * Names why a dashboard build can fail, carrying the rejected appointment count or the client
 * whose balance was unavailable.
 */
package app.velvitix.feature.accounting.domain

import java.util.UUID

sealed interface AccountingDashboardBuildFailure {
    data object ArithmeticOverflow : AccountingDashboardBuildFailure

    data class InvalidCompletedAppointmentCount(val count: Long) : AccountingDashboardBuildFailure

    data class UnavailableClientBalance(val clientId: UUID) : AccountingDashboardBuildFailure
}
