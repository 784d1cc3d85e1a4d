/*
 * Lists the two reasons a client package cancellation can fail.
 */
package app.velvitix.feature.packages.ui

enum class ClientPackageCancellationFailure {
  SAVE_FAILED,
  PACKAGE_CHANGED,
}
