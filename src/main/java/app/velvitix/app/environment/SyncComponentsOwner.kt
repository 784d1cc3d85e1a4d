package app.velvitix.app.environment

/**
 * A null value makes the background flush worker end without work.
 */
public interface SyncComponentsOwner {
  public val syncComponents: AccountSyncComponents?
}
