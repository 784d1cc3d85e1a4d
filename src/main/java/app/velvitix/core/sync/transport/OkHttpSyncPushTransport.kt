/*
 * Pushes encoded change batches to the sync server, then checks or acknowledges the receipt for a
 * push by its idempotency key. Each call builds a URL under the api/v1/sync root and sends a
 * bearer-authenticated request through SyncHttpClient on the injected client. It then turns the
 * status code into a decoded value or a not-found result, or passes the response to
 * mapCommonError.
 */
package app.velvitix.core.sync.transport

import app.velvitix.core.auth.session.AccountSyncCredential
import app.velvitix.core.sync.wire.SyncPushResponse
import app.velvitix.core.sync.wire.SyncWireCodec
import app.velvitix.core.sync.wire.SyncWireUuid
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

public class OkHttpSyncPushTransport(
  baseUrl: String,
  private val client: OkHttpClient,
) : SyncPushTransport {

  private val syncUrl: HttpUrl

  init {
    // Rejecting clients that follow redirects keeps 3xx responses visible to the status checks
    // below; such a client fails construction with IllegalArgumentException.
    require(!client.followRedirects && !client.followSslRedirects) {
      "Sync transports require a client that does not follow redirects"
    }
    syncUrl = baseUrl.toHttpUrl().newBuilder()
      .addPathSegments("api/v1/sync")
      .build()
  }

  public override suspend fun push(credential: AccountSyncCredential, body: ByteArray): SyncPushResponse {
    val url = syncUrl.newBuilder().addPathSegment("changes").build()
    val request = SyncHttpClient.request(
      url = url,
      method = "POST",
      bearerToken = credential.bearerToken,
      body = body.toRequestBody(JSON_MEDIA_TYPE),
    )
    val response = SyncHttpClient.execute(client, request)
    // Any status but 200, including other 2xx codes, goes to mapCommonError before decoding is
    // tried.
    if (response.statusCode != 200) SyncHttpClient.mapCommonError(response)
    return SyncHttpClient.decodeSuccess(response, SyncWireCodec::decodePushResponse)
  }

  public override suspend fun status(
    credential: AccountSyncCredential,
    idempotencyKey: UUID,
  ): SyncPushStatusResult {
    val url = syncUrl.newBuilder()
      .addPathSegment("pushes")
      .addPathSegment(SyncWireUuid.canonicalString(idempotencyKey))
      .build()
    val request = SyncHttpClient.request(url, "GET", credential.bearerToken)
    val response = SyncHttpClient.execute(client, request)
    return when (response.statusCode) {
      200 -> SyncPushStatusResult.Found(SyncHttpClient.decodeSuccess(response, SyncWireCodec::decodePushReceipt)
        .also {
          // A receipt that carries a different key from the one requested is treated as a
          // malformed success instead of being returned.
          if (it.idempotencyKey != idempotencyKey) {
            throw SyncTransportException.ProtocolViolation(SyncProtocolViolation.MalformedSuccess)
          }
        })
      404 -> {
        // Only the push_receipt_not_found error code means the receipt is missing; any other 404
        // is mapped like other errors.
        if (SyncHttpClient.errorEnvelope(response).code == "push_receipt_not_found") SyncPushStatusResult.NotFound
        else SyncHttpClient.mapCommonError(response)
      }
      else -> SyncHttpClient.mapCommonError(response)
    }
  }

  public override suspend fun acknowledge(
    credential: AccountSyncCredential,
    idempotencyKey: UUID,
  ): SyncAckResult {
    val url = syncUrl.newBuilder()
      .addPathSegment("pushes")
      .addPathSegment(SyncWireUuid.canonicalString(idempotencyKey))
      .addPathSegment("ack")
      .build()
    // The ack POST carries an empty body with no content type.
    val request = SyncHttpClient.request(url, "POST", credential.bearerToken, EMPTY_BODY)
    val response = SyncHttpClient.execute(client, request)
    return when (response.statusCode) {
      204 -> {
        // A 204 must also arrive without a body to count as acknowledged.
        SyncHttpClient.requireBodyless(response)
        SyncAckResult.Acknowledged
      }
      404 -> {
        if (SyncHttpClient.errorEnvelope(response).code == "push_receipt_not_found") SyncAckResult.ReceiptNotFound
        else SyncHttpClient.mapCommonError(response)
      }
      else -> SyncHttpClient.mapCommonError(response)
    }
  }

  private companion object {
    val JSON_MEDIA_TYPE = "application/json".toMediaType()
    val EMPTY_BODY = ByteArray(0).toRequestBody(null)
  }
}
