/*
 * Names the ways a dashboard read can fail; every case except DatabaseRead wraps the specific
 * reason from its source.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.data.mapper.EntityMappingError
import app.velvitix.feature.accounting.domain.AccountingDashboardBuildFailure
import app.velvitix.feature.accounting.domain.AccountingPeriodFailure

sealed interface AccountingDashboardReadFailure {
    /**
     * A data object with no payload, so no thrown cause is kept here.
     */
    data object DatabaseRead : AccountingDashboardReadFailure

    data class Period(
        val reason: AccountingPeriodFailure,
    ) : AccountingDashboardReadFailure

    data class InvalidStoredData(
        val error: EntityMappingError,
    ) : AccountingDashboardReadFailure

    data class Projection(
        val reason: AccountingDashboardBuildFailure,
    ) : AccountingDashboardReadFailure

    /**
     * Lifts a shared-read failure into a dashboard read failure.
     */
    data class Shared(
        val reason: AccountingDashboardSharedReadFailure,
    ) : AccountingDashboardReadFailure
}
