/*
 * A group of planned changes sent together, with the ids of the closures it depends on.
 */
package app.velvitix.core.sync.planning

data class SyncTransportClosure(
    val id: SyncTransportClosureId,
    val changes: List<SyncPlannedChange>,
    val prerequisiteIds: List<SyncTransportClosureId>
)
