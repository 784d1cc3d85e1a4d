/*
 * Enumerates the steps a detail-screen operation passes through, from idle to refresh.
 */
package app.velvitix.feature.packages.ui

enum class ClientPackageDetailOperation {
  IDLE,
  CANCELLING,
  SAVING_PRIOR_USED_UNITS,
  AWAITING_REFRESH,
  REFRESH_FAILED,
}
