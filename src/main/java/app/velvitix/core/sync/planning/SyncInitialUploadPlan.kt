package app.velvitix.core.sync.planning

/**
 * Initial-upload plan: the pages, the total record count and the manifest bytes.
 */
internal class SyncInitialUploadPlan(
  val pages: List<SyncInitialUploadPage>,
  val recordCount: Int,
  val manifestData: ByteArray
) {
  /**
   * Derived from pages, so it always matches the page list.
   */
  val pageCount: Int
    get() = pages.size
}
