/*
 * Models one snapshot line as a string resource, a resource with a count, or literal text.
 */
package app.velvitix.feature.sync.ui

sealed interface SyncSnapshotLine {
    data class Label(val textRes: Int) : SyncSnapshotLine
    data class Counted(val textRes: Int, val count: Int) : SyncSnapshotLine
    data class Raw(val value: String) : SyncSnapshotLine
}
