/*
 * Performs the two-step account deletion exchange over HTTP. authorize posts the current password,
 * with an idempotency key and bearer token, and gets back a request id and recovery token; commit
 * posts that token to the request's commit path. Both check their inputs locally, JSON-encode a
 * body, and pass through execute, which suspends on the OkHttp call, rejects redirects and
 * oversized bodies, and copies the response into an Exchange. The Exchange must then have the
 * exact success status; any other status goes through serviceError, which turns the JSON error
 * envelope into a typed exception. All encoding and decoding shares one Json configuration.
 */
package app.velvitix.core.auth.deletion

import app.velvitix.core.auth.session.ZERO_UUID
import app.velvitix.core.auth.transport.AuthWireInstant
import app.velvitix.core.auth.transport.AuthWireUuid
import app.velvitix.core.auth.transport.AuthWireValidation
import app.velvitix.core.auth.transport.AuthWireValueException

import java.io.IOException
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** HTTP/JSON transport for account deletion requests over OkHttp. */
public class OkHttpAccountDeletionTransport(baseUrl: String, private val client: OkHttpClient) :
    AccountDeletionTransport {
    /**
     * Resolved once at construction, and toHttpUrl throws IllegalArgumentException for an invalid
     * baseUrl; the segments are appended to the base path, so a base path of / yields
     * /api/v1/account/deletion-requests.
     */
    private val deletionRequestsUrl = baseUrl.toHttpUrl().newBuilder()
        .addPathSegments("api/v1/account/deletion-requests").build()

    override suspend fun authorize(
        currentPassword: String,
        idempotencyKey: UUID,
        accessToken: String
    ): AccountDeletionAuthorization {
        // Inputs are checked in the order password, idempotency key, bearer token, and each
        // failure throws before any request is built or sent.
        if (!AccountDeletionPasswordPolicy.accepts(currentPassword)) {
            throw AccountDeletionTransportException.InvalidRequest(
                AccountDeletionRequestValidationError.PASSWORD_LENGTH
            )
        }
        if (idempotencyKey == ZERO_UUID) {
            throw AccountDeletionTransportException.InvalidRequest(
                AccountDeletionRequestValidationError.IDEMPOTENCY_KEY
            )
        }
        if (!AuthWireValidation.isValidBearerToken(accessToken)) {
            throw AccountDeletionTransportException.InvalidBearerToken()
        }
        val body = encode(AuthorizeRequestDto.serializer(), AuthorizeRequestDto(currentPassword))
        // The key is sent in AuthWireUuid's canonical form, so resending with the same UUID
        // produces the same header value.
        val request = Request.Builder()
            .url(deletionRequestsUrl).header("Accept", "application/json")
            .header("Cache-Control", "no-store").header("Authorization", "Bearer $accessToken")
            .header("Idempotency-Key", AuthWireUuid.canonicalString(idempotencyKey))
            .post(body.toRequestBody(JSON_MEDIA_TYPE)).build()
        // Only a 201 with a JSON content type reaches the decoding block; any other status has
        // already thrown inside requireExactSuccess.
        return execute(request).requireExactSuccess(201).requireJson().let { exchange ->
            try {
                val dto = wireJson.decodeFromString(
                    AuthorizationResponseDto.serializer(),
                    exchange.body.decodeToString()
                )
                // Fields are checked beyond what the serializer does: requestId through
                // parseNonZero, the recovery token through the same check commit applies to its
                // input, and expiresAt through AuthWireInstant.
                val requestId = AuthWireUuid.parseNonZero(dto.requestId, "requestId")
                val recoveryToken = dto.recoveryToken
                if (!AccountDeletionAuthorization.isValidRecoveryToken(recoveryToken)) {
                    throw AuthWireValueException("recoveryToken")
                }
                AccountDeletionAuthorization(
                    requestId = requestId,
                    recoveryToken = recoveryToken,
                    expiresAt = AuthWireInstant.parse(dto.expiresAt)
                )
            } catch (_: SerializationException) {
                // Decoding, field-check and construction failures all become MalformedSuccess with
                // the status code, so any unusable 201 body yields one error kind.
                throw AccountDeletionTransportException.ProtocolViolation(
                    AccountDeletionProtocolViolation.MalformedSuccess(exchange.statusCode)
                )
            } catch (_: AuthWireValueException) {
                throw AccountDeletionTransportException.ProtocolViolation(
                    AccountDeletionProtocolViolation.MalformedSuccess(exchange.statusCode)
                )
            } catch (_: AccountDeletionLifecycleException) {
                throw AccountDeletionTransportException.ProtocolViolation(
                    AccountDeletionProtocolViolation.MalformedSuccess(exchange.statusCode)
                )
            }
        }
    }

    override suspend fun commit(requestId: UUID, recoveryToken: String) {
        // Commit sends no Authorization header; the request is named by its id in the path and the
        // recovery token in the JSON body.
        if (requestId == ZERO_UUID) {
            throw AccountDeletionTransportException.InvalidRequest(
                AccountDeletionRequestValidationError.REQUEST_ID
            )
        }
        if (!AccountDeletionAuthorization.isValidRecoveryToken(recoveryToken)) {
            throw AccountDeletionTransportException.InvalidRequest(
                AccountDeletionRequestValidationError.RECOVERY_TOKEN
            )
        }
        val body = encode(CommitRequestDto.serializer(), CommitRequestDto(recoveryToken))
        // Builds deletion-requests/{canonical id}/commit under the base URL.
        val request = Request.Builder().url(deletionRequestsUrl.newBuilder()
            .addPathSegment(AuthWireUuid.canonicalString(requestId)).addPathSegment("commit").build())
            .header("Accept", "application/json").header("Cache-Control", "no-store")
            .post(body.toRequestBody(JSON_MEDIA_TYPE)).build()
        // A 204 must be fully bodyless: any body bytes, or a Content-Type header even with an
        // empty body, is a protocol violation.
        execute(request).requireExactSuccess(204).also { exchange ->
            if (exchange.body.isNotEmpty()) {
                throw AccountDeletionTransportException.ProtocolViolation(
                    AccountDeletionProtocolViolation.NonEmptyBody(exchange.statusCode)
                )
            }
            exchange.contentType?.let {
                throw AccountDeletionTransportException.ProtocolViolation(
                    AccountDeletionProtocolViolation.UnexpectedBodylessContentType(it)
                )
            }
        }
    }

    /**
     * Outgoing serialization failures become a RequestEncoding violation, so they surface as the
     * transport's own exception type rather than SerializationException.
     */
    private fun <Value> encode(serializer: KSerializer<Value>, value: Value): ByteArray =
        try {
            wireJson.encodeToString(serializer, value).encodeToByteArray()
        } catch (_: SerializationException) {
            throw AccountDeletionTransportException.ProtocolViolation(
                AccountDeletionProtocolViolation.RequestEncoding
            )
        }

    /**
     * use closes the response once the body is read into memory; all later checks work on the
     * Exchange copy.
     */
    private suspend fun execute(request: Request): Exchange =
        client.newCall(request).await().use { response ->
            if (response.code in 300..399) {
                throw AccountDeletionTransportException.ProtocolViolation(
                    AccountDeletionProtocolViolation.Redirect(response.code)
                )
            }
            // Body read failures surface as Transport, the same type AwaitCallback uses for call
            // failures.
            val body = try {
                response.body.bytes()
            } catch (cause: IOException) {
                throw AccountDeletionTransportException.Transport(cause)
            }
            // The limit is checked on the bytes already read: with 64 * 1024 = 65536, a 65536-byte
            // body passes and a 65537-byte body is rejected.
            if (body.size > MAXIMUM_RESPONSE_BYTES) {
                throw AccountDeletionTransportException.ProtocolViolation(
                    AccountDeletionProtocolViolation.ResponseTooLarge
                )
            }
            Exchange(
                response.code,
                response.header("Content-Type"),
                body,
                response.header("Retry-After"),
                response.header("X-Request-Id")
            )
        }

    /**
     * The cancellation handler is registered before enqueue, so cancelling the coroutine cancels
     * the OkHttp call, and AwaitCallback then drops the resulting failure.
     */
    private suspend fun Call.await(): Response =
        suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { cancel() }
            enqueue(AwaitCallback(continuation))
        }

    private fun Exchange.requireExactSuccess(expectedStatus: Int): Exchange {
        // Two-stage check, e.g. expecting 201: a 200 becomes UnexpectedSuccessStatus(201, 200),
        // while a 401 or any other non-2xx status goes to serviceError, which never returns.
        if (statusCode in 200..299 && statusCode != expectedStatus) {
            throw AccountDeletionTransportException.ProtocolViolation(
                AccountDeletionProtocolViolation.UnexpectedSuccessStatus(expectedStatus, statusCode)
            )
        }
        if (statusCode != expectedStatus) serviceError(this)
        return this
    }

    private fun Exchange.requireJson(): Exchange {
        // Compares only the media type, ignoring case and parameters: "Application/JSON;
        // charset=utf-8" passes, while a missing header or "text/json" fails.
        if (contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT) != "application/json") {
            throw AccountDeletionTransportException.ProtocolViolation(
                AccountDeletionProtocolViolation.InvalidContentType(contentType)
            )
        }
        return this
    }

    private fun serviceError(exchange: Exchange): Nothing {
        // Error bodies must be JSON too; a non-JSON error response becomes InvalidContentType
        // instead of a status-specific exception.
        exchange.requireJson()
        val envelope = try {
            wireJson.decodeFromString(
                DeletionErrorEnvelopeDto.serializer(),
                exchange.body.decodeToString()
            )
        } catch (_: SerializationException) {
            throw AccountDeletionTransportException.ProtocolViolation(
                AccountDeletionProtocolViolation.MalformedError(exchange.statusCode)
            )
        }
        val bodyRequestId = envelope.error.requestId
        val headerRequestId = exchange.requestIdHeader
        // Body and X-Request-Id header ids must agree only when both exist; otherwise whichever is
        // present is used, and the result may be null.
        if (bodyRequestId != null && headerRequestId != null && bodyRequestId != headerRequestId) {
            throw AccountDeletionTransportException.ProtocolViolation(
                AccountDeletionProtocolViolation.RequestIdMismatch(bodyRequestId, headerRequestId)
            )
        }
        val requestId = bodyRequestId ?: headerRequestId
        // Matches status and error code together, so a known code under another status, such as
        // 409 with "rate_limited", falls through to UnexpectedHttp.
        throw when (exchange.statusCode to envelope.error.code) {
            401 to "unauthorized" -> AccountDeletionTransportException.Unauthorized(requestId)
            401 to "invalid_credentials" -> AccountDeletionTransportException.InvalidCredentials(requestId)
            400 to "account_deletion_request_invalid" -> {
                AccountDeletionTransportException.RequestInvalid(requestId)
            }
            409 to "idempotency_key_reused" -> {
                AccountDeletionTransportException.IdempotencyKeyReused(requestId)
            }
            409 to "account_deletion_in_flight" -> {
                AccountDeletionTransportException.DeletionInFlight(requestId)
            }
            410 to "account_deletion_request_expired" -> {
                AccountDeletionTransportException.RequestExpired(requestId)
            }
            422 to "validation_failed" -> {
                AccountDeletionTransportException.ValidationFailed(requestId)
            }
            429 to "rate_limited" -> {
                // Only this branch reads Retry-After, so a missing or malformed header here turns
                // the whole response into a protocol violation.
                AccountDeletionTransportException.RateLimited(retryAfterSeconds(exchange), requestId)
            }
            500 to "internal" -> AccountDeletionTransportException.InternalServer(requestId)
            else -> AccountDeletionTransportException.UnexpectedHttp(
                exchange.statusCode, envelope.error.code, requestId
            )
        }
    }

    /** Accepts only a canonical non-negative decimal number of seconds. */
    private fun retryAfterSeconds(exchange: Exchange): Int {
        val raw = exchange.retryAfter
        // The digit filter rejects signs and spaces, toIntOrNull rejects values above
        // Int.MAX_VALUE, and the round-trip comparison rejects leading zeros: "120" yields 120,
        // while "0120", "+5", an empty value and the HTTP-date form are rejected.
        val parsed = raw?.takeIf { it.isNotEmpty() && it.all { char -> char in '0'..'9' } }
            ?.toIntOrNull()
        if (parsed == null || parsed.toString() != raw) {
            throw AccountDeletionTransportException.ProtocolViolation(
                AccountDeletionProtocolViolation.InvalidRetryAfter(raw)
            )
        }
        return parsed
    }

    /**
     * Holds the parts of a response the checks need, filled in while the response is still open so
     * it can be used after closing.
     */
    private class Exchange(
        val statusCode: Int,
        val contentType: String?,
        val body: ByteArray,
        val retryAfter: String?,
        val requestIdHeader: String?
    )

    companion object {
        private const val MAXIMUM_RESPONSE_BYTES = 64 * 1024
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
        @OptIn(ExperimentalSerializationApi::class)
        private val wireJson = Json {
            encodeDefaults = false
            explicitNulls = false
        }
    }
}
