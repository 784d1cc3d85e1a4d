/*
 * Sorts an overview load failure into one of three cases: the read itself threw, stored rows
 * failed mapping, or the projection builder rejected the mapped data.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.core.data.mapper.EntityMappingError
import app.velvitix.feature.packages.domain.AccountingPackagesOverviewBuildFailure

sealed interface AccountingPackagesOverviewReadFailure {
  data object DatabaseRead : AccountingPackagesOverviewReadFailure

  data class InvalidStoredData(
    val error: EntityMappingError,
  ) : AccountingPackagesOverviewReadFailure

  data class InvalidProjection(
    val reason: AccountingPackagesOverviewBuildFailure,
  ) : AccountingPackagesOverviewReadFailure
}
