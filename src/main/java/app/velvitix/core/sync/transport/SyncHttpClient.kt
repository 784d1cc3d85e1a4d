/*
 * Builds, sends and interprets sync HTTP exchanges. request makes the authenticated Request, and
 * execute runs it on OkHttp's async queue and reads the whole response into a SyncHttpExchange.
 * decodeSuccess, errorEnvelope, requireBodyless and mapCommonError then turn that exchange into a
 * decoded value or a typed SyncTransportException. Any response that breaks the expected shape
 * ends in ProtocolViolation, and unknown status/code pairs end in UnexpectedHttp. The object holds
 * no state.
 */
package app.velvitix.core.sync.transport

import app.velvitix.core.sync.wire.SyncErrorEnvelope
import app.velvitix.core.sync.wire.SyncWireCodec
import app.velvitix.core.sync.wire.SyncWireException
import app.velvitix.core.sync.wire.SyncWireUuid
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * The HTTP steps the four sync transports share: the request with its bearer token and contract
 * headers, the call itself, the strict success decode and the mapping of the server's error
 * envelope onto [SyncTransportException].
 */
internal object SyncHttpClient {
    fun request(
        url: HttpUrl,
        method: String,
        bearerToken: String,
        body: RequestBody? = null,
    ): Request {
        // header() replaces any earlier value of the same name, so exactly one Authorization and
        // one Accept header are set before SyncWireContract adds its own.
        val builder = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $bearerToken")
            .header("Accept", "application/json")
        // OkHttp's method() rejects a null body for methods that require one, such as POST, and
        // rejects a body for GET. The body default therefore suits only bodyless methods.
        return SyncWireContract.apply(builder).method(method, body).build()
    }

    /**
     * A 3xx is never followed (the transports refuse clients that would) and becomes a protocol
     * violation; an I/O failure becomes [SyncTransportException.Transport]. The whole body is read
     * before the response is closed.
     */
    suspend fun execute(client: OkHttpClient, request: Request): SyncHttpExchange =
        client.newCall(request).await().use { response ->
            if (response.code in 300..399) {
                // This is thrown inside use, so the response is still closed.
                throw SyncTransportException.ProtocolViolation(SyncProtocolViolation.Redirect)
            }
            // The body can fail to arrive after the headers have. That failure is reported as
            // Transport, the same as a connection failure in await.
            val body = try {
                response.body.string()
            } catch (error: IOException) {
                throw SyncTransportException.Transport(error)
            }
            // Headers are kept as raw strings. Content-Type and WWW-Authenticate are checked later
            // by requireJson and mapCommonError; Retry-After is only carried along here.
            SyncHttpExchange(
                statusCode = response.code,
                contentType = response.header("Content-Type"),
                body = body,
                wwwAuthenticate = response.header("WWW-Authenticate"),
                retryAfter = response.header("Retry-After"),
            )
        }

    /**
     * Returns only for a 200 whose Content-Type is JSON and whose body decodes. Any other status,
     * including 201 or 204, throws through mapCommonError. Only SyncWireException is turned into
     * MalformedSuccess; other exceptions from decode pass through unchanged.
     */
    fun <Value> decodeSuccess(response: SyncHttpExchange, decode: (String) -> Value): Value {
        if (response.statusCode != 200) mapCommonError(response)
        requireJson(response)
        return try {
            decode(response.body)
        } catch (_: SyncWireException) {
            throw SyncTransportException.ProtocolViolation(SyncProtocolViolation.MalformedSuccess)
        }
    }

    /**
     * The error body must also be JSON. A wrong media type fails as InvalidContentType before any
     * decoding is tried.
     */
    fun errorEnvelope(response: SyncHttpExchange): SyncErrorEnvelope {
        requireJson(response)
        return try {
            SyncWireCodec.decodeErrorEnvelope(response.body)
        } catch (_: SyncWireException) {
            throw SyncTransportException.ProtocolViolation(SyncProtocolViolation.MalformedError)
        }
    }

    /** A 204 must carry neither a body nor a Content-Type. */
    fun requireBodyless(response: SyncHttpExchange) {
        // An empty body with no Content-Type header is the only accepted form.
        if (response.body.isNotEmpty() || response.contentType != null) {
            throw SyncTransportException.ProtocolViolation(SyncProtocolViolation.NonEmptyBody)
        }
    }

    /**
     * Status and code must match as a pair, as in the auth transport; anything else is
     * [SyncTransportException.UnexpectedHttp] with the status.
     */
    fun mapCommonError(response: SyncHttpExchange): Nothing {
        val status = response.statusCode
        // A 2xx status reaching this point, such as 201 from decodeSuccess, is a success in the
        // wrong shape rather than an error.
        if (status in 200..299) {
            throw SyncTransportException.ProtocolViolation(SyncProtocolViolation.MalformedSuccess)
        }
        val envelope = errorEnvelope(response)
        // Matching on the pair means a known code under the wrong status, such as 409 with
        // "unauthorized", falls to UnexpectedHttp(409).
        throw when (status to envelope.code) {
            401 to "unauthorized" -> {
                // The comparison is exact, so a value such as "Bearer realm=x" or a missing header
                // fails. The inner throw leaves before the outer throw runs.
                if (response.wwwAuthenticate != "Bearer") {
                    throw SyncTransportException.ProtocolViolation(SyncProtocolViolation.InvalidWwwAuthenticate)
                }
                SyncTransportException.Unauthorized()
            }
            422 to "validation_failed" -> SyncTransportException.ValidationFailed()
            409 to "epoch_changed" -> SyncTransportException.EpochChanged()
            410 to "cursor_expired" -> SyncTransportException.CursorExpired()
            409 to "idempotency_key_reused" -> SyncTransportException.IdempotencyKeyReused()
            // The active key is optional. If it is missing, not a JSON string, or not a parseable
            // UUID, the result is null rather than a failure.
            409 to "push_in_flight" -> SyncTransportException.PushInFlight(
                activeIdempotencyKey = (envelope.details?.get("activeIdempotencyKey") as? JsonPrimitive)
                    ?.takeIf { it.isString }
                    ?.let { runCatching { SyncWireUuid.parse(it.content, "details.activeIdempotencyKey") }.getOrNull() },
            )
            426 to "contract_unsupported" -> contractUnsupported(envelope)
            500 to "internal" -> SyncTransportException.InternalServer()
            else -> SyncTransportException.UnexpectedHttp(status)
        }
    }

    /**
     * The contract numbers must be JSON numbers that fit in an Int. A value of 3 passes; "3" (a
     * string) and 3.5 are both treated as missing.
     */
    private fun contractUnsupported(envelope: SyncErrorEnvelope): SyncTransportException {
        fun detail(name: String): Int? = (envelope.details?.get(name) as? JsonPrimitive)
            ?.takeIf { !it.isString }
            ?.content
            ?.toIntOrNull()
        val minimum = detail("minimumContract")
        val maximum = detail("maximumContract")
        val received = detail("receivedContract")
        // If any one of the three details is missing, the whole 426 becomes a protocol violation
        // rather than ContractUnsupported.
        if (minimum == null || maximum == null || received == null) {
            return SyncTransportException.ProtocolViolation(SyncProtocolViolation.InvalidContractUnsupportedDetails)
        }
        return SyncTransportException.ContractUnsupported(minimum, maximum, received)
    }

    /** Only the media type is compared, case-insensitively; a missing header fails. */
    private fun requireJson(response: SyncHttpExchange) {
        // For example, "Application/JSON; charset=utf-8" reduces to "application/json" and passes.
        val mediaType = response.contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
        if (mediaType != "application/json") {
            throw SyncTransportException.ProtocolViolation(SyncProtocolViolation.InvalidContentType)
        }
    }

    /** Cancelling the coroutine cancels the call. */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Once the coroutine is cancelled, the continuation must not be resumed again.
                if (continuation.isCancelled) return
                // If the call was cancelled but the coroutine is not yet marked cancelled, the
                // failure is raised as a cancellation rather than as Transport.
                if (call.isCanceled()) {
                    continuation.resumeWithException(CancellationException("Sync call cancelled"))
                } else {
                    continuation.resumeWithException(SyncTransportException.Transport(e))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The open response is handed back as it is; execute's use block closes it.
                continuation.resume(response)
            }
        })
    }
}
