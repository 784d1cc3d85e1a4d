/*
 * Lists the structural failures that batch selection can raise, each with a fixed message; only an
 * oversized closure carries details.
 */
package app.velvitix.core.sync.planning

/** Structural failures of push batch selection. */
sealed class SyncPushBatchSelectionException(message: String) : Exception(message) {
  class EmptyClosure : SyncPushBatchSelectionException("empty closure")

  class InvalidLimits : SyncPushBatchSelectionException("invalid limits")

  class ByteAccountingMismatch : SyncPushBatchSelectionException("byte accounting mismatch")

  /**
   * Records which limits the closure broke, together with its measured change count and byte
   * sizes.
   */
  class OversizedClosure(
    val closureId: SyncTransportClosureId,
    val violatedLimits: List<SyncPushBatchViolatedLimit>,
    val changeCount: Int,
    val rawBodyByteCount: Long,
    val backendCanonicalByteUpperBound: Long,
  ) : SyncPushBatchSelectionException("oversized closure")
}
