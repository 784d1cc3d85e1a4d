/*
 * Holds the three caps a push batch must fit within, with production values taken mostly from the
 * wire limits.
 */
package app.velvitix.core.sync.planning

import app.velvitix.core.sync.wire.SyncWireLimits

/** Limits on the size of a selected push batch. */
data class SyncPushBatchSelectionLimits(
  val maximumChangeCount: Int,
  val maximumRawBodyByteCount: Long,
  val maximumBackendCanonicalByteCount: Long,
) {
  companion object {
    /**
     * The change-count and raw-body caps come from SyncWireLimits, while the canonical byte cap is
     * a literal set here.
     */
    val PRODUCTION: SyncPushBatchSelectionLimits =
      SyncPushBatchSelectionLimits(
        maximumChangeCount = SyncWireLimits.MAX_PUSH_CHANGES,
        maximumRawBodyByteCount = SyncWireLimits.MAX_REQUEST_BODY_BYTES,
        maximumBackendCanonicalByteCount = 5242880L,
      )
  }
}
