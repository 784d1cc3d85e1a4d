/*
 * Holds per-page counts and hashes for an ordered list of initial-upload pages.
 */
package app.velvitix.core.sync.planning

/**
 * Manifest describing the ordered initial-upload pages.
 */
internal data class SyncInitialUploadManifest(
  val pageCount: Int,
  val recordCount: Int,
  val pages: List<Page>
) {
  data class Page(
    val pageIndex: Int,
    val recordCount: Int,
    val rawByteCount: Long,
    val canonicalByteCount: Long,
    val sha256: String
  )

  /**
   * Sums the first n pages, so with pages of 3 and 5 records, 1 gives 3, and more than the page
   * count gives all 8.
   */
  fun expectedRecordCountForPages(receivedPageCount: Int): Int =
    pages.take(receivedPageCount).sumOf { it.recordCount }
}
