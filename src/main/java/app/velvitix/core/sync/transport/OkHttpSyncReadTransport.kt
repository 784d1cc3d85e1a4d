/*
 * Fetches pages of sync data from the server: bootstrap pages for an initial load and change pages
 * for incremental pulls. Both check the page limit and build a GET URL under api/v1/sync with
 * paging query parameters. They decode a 200 response with SyncWireCodec and pass any other status
 * to mapCommonError.
 */
package app.velvitix.core.sync.transport

import app.velvitix.core.auth.session.AccountSyncCredential
import app.velvitix.core.sync.wire.SyncBootstrapPage
import app.velvitix.core.sync.wire.SyncPullPage
import app.velvitix.core.sync.wire.SyncWireCodec
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

public class OkHttpSyncReadTransport(
  baseUrl: String,
  private val client: OkHttpClient,
) : SyncReadTransport {

  private val syncUrl: HttpUrl

  init {
    // The same redirect rule as the push transport applies, so 3xx responses reach the status
    // check instead of being followed.
    require(!client.followRedirects && !client.followSslRedirects) {
      "Sync transports require a client that does not follow redirects"
    }
    syncUrl = baseUrl.toHttpUrl().newBuilder()
      .addPathSegments("api/v1/sync")
      .build()
  }

  public override suspend fun bootstrapPage(
    credential: AccountSyncCredential,
    continuation: String?,
    limit: Int,
  ): SyncBootstrapPage {
    requireValidLimit(limit)
    // A null continuation omits the parameter, so limit 50 gives .../bootstrap?limit=50, and with
    // token t the query is ?continuation=t&limit=50.
    val url = syncUrl.newBuilder()
      .addPathSegment("bootstrap")
      .apply { continuation?.let { addQueryParameter("continuation", it) } }
      .addQueryParameter("limit", limit.toString())
      .build()
    val request = SyncHttpClient.request(url, "GET", credential.bearerToken)
    val response = SyncHttpClient.execute(client, request)
    if (response.statusCode != 200) SyncHttpClient.mapCommonError(response)
    return SyncHttpClient.decodeSuccess(response, SyncWireCodec::decodeBootstrapPage)
  }

  public override suspend fun pullPage(
    credential: AccountSyncCredential,
    position: SyncReadPullPosition,
    limit: Int,
  ): SyncPullPage {
    requireValidLimit(limit)
    val url = syncUrl.newBuilder()
      .addPathSegment("changes")
      .apply {
        // The position decides which token goes in the query, a cursor or a continuation, each
        // under its own parameter name.
        when (position) {
          is SyncReadPullPosition.Cursor -> addQueryParameter("cursor", position.cursor)
          is SyncReadPullPosition.Continuation -> addQueryParameter("continuation", position.continuation)
        }
      }
      .addQueryParameter("limit", limit.toString())
      .build()
    val request = SyncHttpClient.request(url, "GET", credential.bearerToken)
    val response = SyncHttpClient.execute(client, request)
    if (response.statusCode != 200) SyncHttpClient.mapCommonError(response)
    return SyncHttpClient.decodeSuccess(response, SyncWireCodec::decodePullPage)
  }

  private fun requireValidLimit(limit: Int) {
    // Both bounds are inclusive, and an out-of-range limit throws before any URL is built or any
    // request is sent.
    if (limit !in SyncReadTransport.MIN_PAGE_LIMIT..SyncReadTransport.MAX_PAGE_LIMIT) {
      throw SyncTransportException.ValidationFailed()
    }
  }
}
