package app.velvitix.core.sync.planning

/**
 * One initial-upload page with its body and byte counters.
 */
internal class SyncInitialUploadPage(
  val pageIndex: Int,
  val recordCount: Int,
  val body: ByteArray,
  val rawByteCount: Long,
  val canonicalByteCount: Long,
  val sha256: String
)
