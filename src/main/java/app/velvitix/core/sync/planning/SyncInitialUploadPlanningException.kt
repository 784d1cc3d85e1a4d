/*
 * Signals a failed initial-upload plan; the message embeds the Kind's constant name.
 */
package app.velvitix.core.sync.planning

/** Initial-upload planning failure. */
internal class SyncInitialUploadPlanningException(
  val kind: Kind
) : Exception("Sync initial upload planning failed: $kind") {
  enum class Kind {
    TOO_MANY_RECORDS,
    TOO_MANY_PAGES,
    SESSION_BYTES_EXCEEDED,
    MANIFEST_NOT_CANONICAL
  }
}
