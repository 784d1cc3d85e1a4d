/*
 * Models the overview screen as Loading, Ready, Refreshing or Failed. contentOrNull gives the
 * projection each state can still show, so Refreshing and Failed keep earlier content.
 * actionsEnabled is true only in Ready.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.feature.packages.domain.AccountingPackagesOverviewProjection

sealed interface AccountingPackagesOverviewUiState {
  val contentOrNull: AccountingPackagesOverviewProjection?

  val actionsEnabled: Boolean
    get() = this is Ready

  data object Loading : AccountingPackagesOverviewUiState {
    override val contentOrNull: AccountingPackagesOverviewProjection? = null
  }

  data class Ready(
    val content: AccountingPackagesOverviewProjection,
  ) : AccountingPackagesOverviewUiState {
    override val contentOrNull: AccountingPackagesOverviewProjection = content
  }

  data class Refreshing(
    val previous: AccountingPackagesOverviewProjection,
  ) : AccountingPackagesOverviewUiState {
    override val contentOrNull: AccountingPackagesOverviewProjection = previous
  }

  data class Failed(
    val failure: AccountingPackagesOverviewReadFailure,
    val previous: AccountingPackagesOverviewProjection?,
  ) : AccountingPackagesOverviewUiState {
    override val contentOrNull: AccountingPackagesOverviewProjection? = previous

    /**
     * True when a projection from before the failure is still held.
     */
    val hasStaleContent: Boolean
      get() = previous != null
  }
}
