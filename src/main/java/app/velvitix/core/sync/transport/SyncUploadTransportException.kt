/*
 * A sealed set of failures raised by upload session calls, each with a fixed message, so callers
 * can match them all with when. Two cases carry retry context: PageInFlight holds an optional wait
 * in seconds, and UploadInFlight holds the optional id of the session that has to be settled
 * before another one starts. The other cases carry no data.
 */
package app.velvitix.core.sync.transport

import java.util.UUID

sealed class SyncUploadTransportException(message: String) : Exception(message) {
    class PageInFlight(val retryAfterSeconds: Int?) : SyncUploadTransportException(
        "Upload page reservation in flight",
    )

    class UploadInFlight(val activeSessionId: UUID?) : SyncUploadTransportException(
        "Another upload session must be settled first",
    )

    class BodyTimeout : SyncUploadTransportException("Upload body read timed out")

    class PageMismatch : SyncUploadTransportException("Upload page replay mismatch")

    class SessionReused : SyncUploadTransportException("Upload session id reused")

    class CasConflict : SyncUploadTransportException("Upload CAS baseline conflict")

    class SessionNotFound : SyncUploadTransportException("Upload session not found")

    class PageOutOfOrder : SyncUploadTransportException("Upload page out of order")

    class Incomplete : SyncUploadTransportException("Upload finalize before all pages")

    class ManifestMismatch : SyncUploadTransportException("Upload manifest mismatch")

    class SnapshotInvalid : SyncUploadTransportException("Upload snapshot invalid")

    class Expired : SyncUploadTransportException("Upload session expired")

    class Cancelled : SyncUploadTransportException("Upload session cancelled")
}
