/*
 * Client side of a paged sync upload over HTTP. A session is created with a POST, pages are PUT by
 * index under that session, status is read with GET, and the session is finalized, cancelled or
 * acknowledged with bodyless POSTs. Every request carries the credential's bearer token and
 * targets a URL built from one shared uploads path. A 200 reply is decoded as an upload status,
 * and the acknowledge call instead expects a 204. Any other reply goes to mapUploadError, which
 * turns the status code and the error-envelope code into a typed exception.
 */
package app.velvitix.core.sync.transport

import app.velvitix.core.auth.session.AccountSyncCredential
import app.velvitix.core.sync.wire.SyncUploadCreateRequest
import app.velvitix.core.sync.wire.SyncUploadStatus
import app.velvitix.core.sync.wire.SyncWireCodec
import app.velvitix.core.sync.wire.SyncWireException
import app.velvitix.core.sync.wire.SyncWireUuid
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

class OkHttpSyncGraphUploadTransport(
    baseUrl: String,
    private val client: OkHttpClient,
) : SyncGraphUploadTransport {
    /**
     * Construction throws IllegalArgumentException if the client follows plain or SSL redirects.
     * Redirect replies therefore reach the status checks below as ordinary non-200 responses.
     */
    init {
        require(!client.followRedirects && !client.followSslRedirects) {
            "Sync transports require a client that does not follow redirects"
        }
    }

    private val uploadsUrl: HttpUrl = baseUrl.toHttpUrl().newBuilder()
        .addPathSegments("api/v1/sync/uploads")
        .build()

    override suspend fun create(
        credential: AccountSyncCredential,
        request: SyncUploadCreateRequest,
    ): SyncUploadStatus {
        val response = SyncHttpClient.execute(
            client,
            SyncHttpClient.request(
                url = uploadsUrl,
                method = "POST",
                bearerToken = credential.bearerToken,
                body = SyncWireCodec.encodeUploadCreateRequest(request)
                    .toRequestBody(JSON_MEDIA_TYPE),
            ),
        )
        // mapUploadError returns Nothing, so any status other than 200 throws here and decoding
        // runs only on success.
        if (response.statusCode != 200) response.mapUploadError()
        return SyncHttpClient.decodeSuccess(response, SyncWireCodec::decodeUploadStatus)
    }

    override suspend fun uploadPage(
        credential: AccountSyncCredential,
        sessionId: UUID,
        pageIndex: Int,
        body: ByteArray,
    ): SyncUploadStatus {
        // A negative page index throws IllegalArgumentException before any request is sent.
        require(pageIndex >= 0)
        // For page 3 the path ends in "uploads/<canonical session uuid>/pages/3". The caller's
        // bytes are sent unchanged with a JSON content type.
        val response = SyncHttpClient.execute(
            client,
            SyncHttpClient.request(
                url = uploadsUrl.newBuilder()
                    .addPathSegment(SyncWireUuid.canonicalString(sessionId))
                    .addPathSegment("pages")
                    .addPathSegment(pageIndex.toString())
                    .build(),
                method = "PUT",
                bearerToken = credential.bearerToken,
                body = body.toRequestBody(JSON_MEDIA_TYPE),
            ),
        )
        if (response.statusCode != 200) response.mapUploadError()
        return SyncHttpClient.decodeSuccess(response, SyncWireCodec::decodeUploadStatus)
    }

    override suspend fun status(
        credential: AccountSyncCredential,
        sessionId: UUID,
    ): SyncUploadStatus {
        val response = SyncHttpClient.execute(
            client,
            SyncHttpClient.request(
                url = uploadsUrl.newBuilder()
                    .addPathSegment(SyncWireUuid.canonicalString(sessionId))
                    .build(),
                method = "GET",
                bearerToken = credential.bearerToken,
            ),
        )
        if (response.statusCode != 200) response.mapUploadError()
        return SyncHttpClient.decodeSuccess(response, SyncWireCodec::decodeUploadStatus)
    }

    override suspend fun finalize(
        credential: AccountSyncCredential,
        sessionId: UUID,
    ): SyncUploadStatus = bodylessCommand(credential, sessionId, "finalize")

    override suspend fun cancel(
        credential: AccountSyncCredential,
        sessionId: UUID,
    ): SyncUploadStatus = bodylessCommand(credential, sessionId, "cancel")

    override suspend fun acknowledge(
        credential: AccountSyncCredential,
        sessionId: UUID,
    ): SyncUploadAckResult {
        val response = SyncHttpClient.execute(
            client,
            SyncHttpClient.request(
                url = uploadsUrl.newBuilder()
                    .addPathSegment(SyncWireUuid.canonicalString(sessionId))
                    .addPathSegment("ack")
                    .build(),
                method = "POST",
                bearerToken = credential.bearerToken,
                body = EMPTY_BODY,
            ),
        )
        // Unlike the other calls, a 204 counts as success here and must carry no body. A 404 with
        // the session-not-found code is returned as a result rather than thrown.
        when {
            response.statusCode == 204 -> {
                SyncHttpClient.requireBodyless(response)
                return SyncUploadAckResult.Acknowledged
            }

            // The error envelope is parsed only when the status is 404, because of the
            // short-circuit on the first condition.
            response.statusCode == 404 &&
                SyncHttpClient.errorEnvelope(response).code == "upload_session_not_found" ->
                return SyncUploadAckResult.SessionNotFound
        }
        // Every other outcome, including a 404 with a different code, is thrown through the shared
        // mapping.
        response.mapUploadError()
    }

    /**
     * This helper is shared by finalize and cancel, which differ only in the last path segment,
     * for example ".../uploads/<id>/finalize". Both send an empty POST body.
     */
    private suspend fun bodylessCommand(
        credential: AccountSyncCredential,
        sessionId: UUID,
        command: String,
    ): SyncUploadStatus {
        val response = SyncHttpClient.execute(
            client,
            SyncHttpClient.request(
                url = uploadsUrl.newBuilder()
                    .addPathSegment(SyncWireUuid.canonicalString(sessionId))
                    .addPathSegment(command)
                    .build(),
                method = "POST",
                bearerToken = credential.bearerToken,
                body = EMPTY_BODY,
            ),
        )
        if (response.statusCode != 200) response.mapUploadError()
        return SyncHttpClient.decodeSuccess(response, SyncWireCodec::decodeUploadStatus)
    }

    private fun SyncHttpExchange.mapUploadError(): Nothing {
        // A 408 is handled apart from the rest: only the body-timeout code becomes BodyTimeout.
        // Any other 408 is UnexpectedHttp and never reaches the common mapping.
        if (statusCode == 408) {
            if (SyncHttpClient.errorEnvelope(this).code == "upload_body_timeout") {
                throw SyncUploadTransportException.BodyTimeout()
            }
            throw SyncTransportException.UnexpectedHttp(statusCode)
        }

        val code = SyncHttpClient.errorEnvelope(this).code
        // Codes that match no branch fall out of this when without throwing, and so end in
        // mapCommonError.
        when (statusCode) {
            404 -> if (code == "upload_session_not_found") {
                throw SyncUploadTransportException.SessionNotFound()
            }

            // The active session id is optional, and it is null when the details lack a valid UUID
            // string.
            409 -> when (code) {
                "upload_in_flight" -> throw SyncUploadTransportException.UploadInFlight(
                    activeSessionId = details("activeSessionId"),
                )

                "upload_session_reused" -> throw SyncUploadTransportException.SessionReused()
                "upload_cas_conflict" -> throw SyncUploadTransportException.CasConflict()
                "upload_incomplete" -> throw SyncUploadTransportException.Incomplete()
                "upload_cancelled" -> throw SyncUploadTransportException.Cancelled()
                "upload_expired" -> throw SyncUploadTransportException.Expired()
                "upload_page_out_of_order" -> throw SyncUploadTransportException.PageOutOfOrder()
                "upload_page_mismatch" -> throw SyncUploadTransportException.PageMismatch()
                "upload_page_in_flight" -> throw SyncUploadTransportException.PageInFlight(
                    retryAfterSeconds = retryAfter(),
                )
            }

            422 -> when (code) {
                "upload_snapshot_invalid" -> throw SyncUploadTransportException.SnapshotInvalid()
                "upload_manifest_mismatch" -> throw SyncUploadTransportException.ManifestMismatch()
            }
        }
        SyncHttpClient.mapCommonError(this)
    }

    /**
     * This returns null when the key is absent, when its value is not a JSON string (a number,
     * say) or when it does not parse as a UUID. A malformed detail therefore never replaces the
     * in-flight error with a wire error.
     */
    private fun SyncHttpExchange.details(key: String): UUID? {
        val value = SyncHttpClient.errorEnvelope(this).details?.get(key) as? JsonPrimitive ?: return null
        if (!value.isString) return null
        return try {
            SyncWireUuid.parse(value.content, "details.$key")
        } catch (e: SyncWireException) {
            null
        }
    }

    /**
     * A missing Retry-After gives null. A present value must be one to three digits with no
     * leading zero and lie within 1..360. For example, "30" gives 30, while "0", "030" or "400"
     * throw ProtocolViolation instead of PageInFlight.
     */
    private fun SyncHttpExchange.retryAfter(): Int? {
        val text = retryAfter ?: return null
        return text.takeIf { it.matches(Regex("^[1-9][0-9]{0,2}$")) }
            ?.toIntOrNull()
            ?.takeIf { it in 1..360 }
            ?: throw SyncTransportException.ProtocolViolation(
                violation = SyncProtocolViolation.InvalidRetryAfter,
            )
    }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json".toMediaType()
        /**
         * This zero-length body has no content type and is used for the bodyless POST commands,
         * since OkHttp does not allow a POST without a request body.
         */
        val EMPTY_BODY = ByteArray(0).toRequestBody(null)
    }
}
