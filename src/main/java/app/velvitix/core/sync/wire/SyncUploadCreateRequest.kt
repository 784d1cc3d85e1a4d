/*
 * Asks for an upload for a session, starting from a base cursor, with page and record counts.
 */
package app.velvitix.core.sync.wire

import java.util.UUID

data class SyncUploadCreateRequest(
    val sessionId: UUID,
    val purpose: SyncUploadPurpose,
    val baseCursor: String,
    val pageCount: Int,
    val recordCount: Int,
)
