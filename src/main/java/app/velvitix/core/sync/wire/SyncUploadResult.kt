/*
 * Holds the sync cursor, the published record count and the server time returned for an upload.
 */
package app.velvitix.core.sync.wire

import java.time.Instant

data class SyncUploadResult(
    val syncCursor: String,
    val publishedRecordCount: Long,
    val serverTime: Instant,
)
