/*
 * Talks to the sync server's conflicts endpoint over OkHttp: one method lists open conflicts page
 * by page, and the other posts a resolution for one conflict. Both build on the conflicts URL
 * fixed at construction and add the caller's bearer token through SyncHttpClient. They then
 * execute the request and map the status code. Listing decodes only a 200 body, while resolving
 * turns 204, a coded 404 and a coded 409 into result values and sends every other response to the
 * shared error mapping.
 */
package app.velvitix.core.sync.transport

import app.velvitix.core.auth.session.AccountSyncCredential
import app.velvitix.core.sync.wire.SyncConflictPage
import app.velvitix.core.sync.wire.SyncConflictResolution
import app.velvitix.core.sync.wire.SyncWireCodec
import app.velvitix.core.sync.wire.SyncWireException
import app.velvitix.core.sync.wire.SyncWireInstant
import app.velvitix.core.sync.wire.SyncWireUuid
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

internal class OkHttpSyncConflictTransport(
    baseUrl: String,
    private val client: OkHttpClient,
) : SyncConflictTransport {
    private val conflictsUrl: HttpUrl

    init {
        // A client that follows plain or TLS redirects fails construction here with
        // IllegalArgumentException, before any request is made.
        require(!client.followRedirects && !client.followSslRedirects) {
            "Sync transports require a client that does not follow redirects"
        }
        // addPathSegments splits on slashes, so four segments are appended after any path already
        // in baseUrl.
        conflictsUrl = baseUrl.toHttpUrl().newBuilder()
            .addPathSegments("api/v1/sync/conflicts")
            .build()
    }

    override suspend fun openConflictsPage(
        credential: AccountSyncCredential,
        continuation: String?,
        limit: Int,
    ): SyncConflictPage {
        // The limit is checked before the URL is built, so an out-of-range value makes no network
        // call.
        if (limit !in SyncConflictTransport.MIN_PAGE_LIMIT..SyncConflictTransport.MAX_PAGE_LIMIT) throw SyncTransportException.ValidationFailed()
        // Parameters are added in the order status, continuation, limit; continuation "abc" with
        // limit 20 gives ?status=open&continuation=abc&limit=20, and a null continuation leaves
        // that parameter out.
        val url = conflictsUrl.newBuilder()
            .addQueryParameter("status", "open")
            .apply { continuation?.let { addQueryParameter("continuation", it) } }
            .addQueryParameter("limit", limit.toString())
            .build()
        val request = SyncHttpClient.request(
            url = url,
            method = "GET",
            bearerToken = credential.bearerToken,
        )
        val response = SyncHttpClient.execute(client, request)
        // Only 200 counts as success; any other status goes to the shared error mapping first.
        if (response.statusCode != 200) SyncHttpClient.mapCommonError(response)
        return SyncHttpClient.decodeSuccess(response, SyncWireCodec::decodeConflictPage)
    }

    override suspend fun resolve(
        credential: AccountSyncCredential,
        conflictId: UUID,
        resolution: SyncConflictResolution,
    ): SyncConflictResolveResult {
        val request = SyncHttpClient.request(
            url = conflictsUrl.newBuilder()
                .addPathSegment(SyncWireUuid.canonicalString(conflictId))
                .addPathSegment("resolve")
                .build(),
            method = "POST",
            bearerToken = credential.bearerToken,
            body = SyncWireCodec.encodeConflictResolution(resolution)
                .toRequestBody(JSON_MEDIA_TYPE),
        )
        val response = SyncHttpClient.execute(client, request)
        return when {
            response.statusCode == 204 -> {
                // A 204 must carry no body before Resolved is reported.
                SyncHttpClient.requireBodyless(response)
                SyncConflictResolveResult.Resolved
            }

            // A 404 becomes NotFound only when the envelope code is not_found; any other 404 falls
            // to the else branch.
            response.statusCode == 404 &&
                SyncHttpClient.errorEnvelope(response).code == "not_found" ->
                SyncConflictResolveResult.NotFound

            response.statusCode == 409 &&
                SyncHttpClient.errorEnvelope(response).code == "conflict_already_resolved" -> {
                val details = SyncHttpClient.errorEnvelope(response).details
                // A missing field, or one that is not a JSON string, leaves the stored resolution
                // null.
                val stored = details?.get("storedResolution")
                    ?.let { it as? JsonPrimitive }
                    ?.takeIf { it.isString }
                    ?.let { SyncConflictResolution.fromRawValue(it.content) }
                // An unparsable timestamp is reported as unknown rather than failing the call.
                val resolvedAt = details?.get("resolvedAt")
                    ?.let { it as? JsonPrimitive }
                    ?.takeIf { it.isString }
                    ?.content
                    ?.let { wireText ->
                        try {
                            SyncWireInstant.parse(wireText, "details.resolvedAt")
                        } catch (error: SyncWireException) {
                            null
                        }
                    }
                SyncConflictResolveResult.AlreadyResolved(stored, resolvedAt)
            }

            else -> SyncHttpClient.mapCommonError(response)
        }
    }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
