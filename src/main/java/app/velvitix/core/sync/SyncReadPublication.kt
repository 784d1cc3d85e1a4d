/*
 * Results of a sync read publication: a Published value with its final cursor and record count, or
 * one of three outcomes that carry no data.
 */
package app.velvitix.core.sync

sealed interface SyncReadPublication {
    data class Published(
        val finalCursor: String,
        val publishedRecordCount: Int,
        val replacedDomainGraph: Boolean,
    ) : SyncReadPublication

    data object InitialUploadRequired : SyncReadPublication
    data object GraphChoiceRequired : SyncReadPublication
    data object StoreUnavailable : SyncReadPublication
}
