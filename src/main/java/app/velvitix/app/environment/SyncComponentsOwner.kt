/*
 * Lets the application context expose its sync components, which may be null.
 */
package app.velvitix.app.environment

internal interface SyncComponentsOwner {
  val syncComponents: AccountSyncComponents?
}
