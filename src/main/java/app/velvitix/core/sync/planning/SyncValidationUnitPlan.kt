/*
 * Ordered closures that the push selector packs into batches starting from the front.
 */
package app.velvitix.core.sync.planning

data class SyncValidationUnitPlan(
    val closures: List<SyncTransportClosure>
)
