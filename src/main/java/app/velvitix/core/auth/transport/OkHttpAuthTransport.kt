/*
 * Implements AuthTransport over OkHttp: each public suspend method checks its arguments locally,
 * encodes a JSON DTO and POSTs it to a path under api/v1/auth. Requests pass through makeRequest
 * and execute. Execute suspends on the enqueued call, rejects redirects and reads the whole body
 * into an AuthHttpExchange. The exchange then goes to decodeJson or requireBodyless, which demand
 * one exact success status and otherwise use serviceError to turn the error envelope into a typed
 * AuthTransportException. Bad arguments throw InvalidRequest before any network I/O, and malformed
 * server data becomes ProtocolViolation.
 */
package app.velvitix.core.auth.transport

import app.velvitix.core.auth.password.AccountPasswordPolicy
import java.io.IOException
import java.net.HttpURLConnection
import java.time.Duration
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import kotlin.text.decodeToString
import kotlin.text.encodeToByteArray

/**
 * Holds one OkHttp client for the lifetime of the instance. When none is passed, defaultClient
 * supplies one with redirects turned off, which execute relies on to see 3xx responses instead of
 * following them. toHttpUrl throws IllegalArgumentException at construction if baseUrl is not a
 * valid http or https URL.
 */
internal class OkHttpAuthTransport(
    baseUrl: String,
    client: OkHttpClient? = null
) : AuthTransport {
    /**
     * Built once; every endpoint copies it, so each request path is the base segments, then api,
     * v1, auth, then the operation's own segments.
     */
    private val authUrl = baseUrl.toHttpUrl().newBuilder()
        .addPathSegments("api/v1/auth")
        .build()
    private val client: OkHttpClient = client ?: defaultClient()

    /**
     * Validation runs before any request is built, so an out-of-range email fails with
     * InvalidRequest without touching the network. Only 200 with a JSON body counts as success.
     */
    override suspend fun checkEmailIsRegistered(email: String): Boolean {
        validateEmail(email)
        val request = makeRequest(
            url = endpoint("email-status"),
            body = encodeRequest(EmailStatusRequestDto.serializer(), EmailStatusRequestDto(email))
        )

        return execute(request).decodeJson(HttpURLConnection.HTTP_OK) { body ->
            wireJson.decodeFromString(EmailStatusResponseDto.serializer(), body).registered
        }
    }

    /**
     * The caller supplies the idempotency key, so retrying with the same UUID sends the same
     * Idempotency-Key header. A 409 with idempotency_key_reused maps to IdempotencyKeyReused in
     * serviceError. Success is exactly 202.
     */
    override suspend fun register(email: String, idempotencyKey: UUID): AuthRegistration {
        validateEmail(email)
        val request = makeRequest(
            url = endpoint("register"),
            body = encodeRequest(RegisterRequestDto.serializer(), RegisterRequestDto(email)),
            additionalHeaders = mapOf("Idempotency-Key" to AuthWireUuid.canonicalString(idempotencyKey))
        )

        return execute(request).decodeJson(HttpURLConnection.HTTP_ACCEPTED) { body ->
            val dto = wireJson.decodeFromString(RegisterResponseDto.serializer(), body)
            AuthRegistration(
                pendingId = AuthWireUuid.parseNonZero(dto.pendingId, "pendingId")
            )
        }
    }

    override suspend fun confirmRegistration(pendingId: UUID, code: String): AuthRegistrationSetup {
        validateRegistrationCode(code)
        val request = makeRequest(
            url = endpoint("register/confirm"),
            body = encodeRequest(
                serializer = ConfirmRequestDto.serializer(),
                value = ConfirmRequestDto(
                    pendingId = AuthWireUuid.canonicalString(pendingId),
                    code = code
                )
            )
        )

        return execute(request).decodeJson(HttpURLConnection.HTTP_OK) { body ->
            val dto = wireJson.decodeFromString(ConfirmResponseDto.serializer(), body)
            // Checked inside the decode lambda, so the AuthWireValueException is turned into
            // MalformedSuccess(200) by decodeJson rather than escaping as is.
            if (!AuthWireValidation.isBounded(dto.setupToken, 1..256)) {
                throw AuthWireValueException("setupToken")
            }
            AuthRegistrationSetup(
                setupToken = dto.setupToken,
                expiresAt = AuthWireInstant.parse(dto.expiresAt)
            )
        }
    }

    override suspend fun completeRegistration(
        setupToken: String,
        password: String,
        idempotencyKey: UUID
    ): AuthRegistrationCompletion {
        // The token is checked before the password, so when both are out of range the caller sees
        // SETUP_TOKEN_LENGTH. The new password uses the account policy bounds, not the wider login
        // bounds.
        validateSetupToken(setupToken)
        validateNewPassword(password)
        val request = makeRequest(
            url = endpoint("register/complete"),
            body = encodeRequest(
                serializer = CompleteRequestDto.serializer(),
                value = CompleteRequestDto(
                    setupToken = setupToken,
                    password = password
                )
            ),
            additionalHeaders = mapOf("Idempotency-Key" to AuthWireUuid.canonicalString(idempotencyKey))
        )

        // Success is exactly 201; a 200 here becomes an UnexpectedSuccessStatus violation, not a
        // result.
        return execute(request).decodeJson(HttpURLConnection.HTTP_CREATED) { body ->
            val dto = wireJson.decodeFromString(CompleteResponseDto.serializer(), body)
            if (!AuthWireValidation.isBounded(dto.email, 1..320)) {
                throw AuthWireValueException("email")
            }
            AuthRegistrationCompletion(
                userId = AuthWireUuid.parseNonZero(dto.userId, "userId"),
                accountId = AuthWireUuid.parseNonZero(dto.accountId, "accountId"),
                email = dto.email
            )
        }
    }

    /**
     * Sends the pending id without local checks and expects 202 with no body and no Content-Type.
     */
    override suspend fun resendRegistrationCode(pendingId: UUID) {
        val request = makeRequest(
            url = endpoint("register/resend"),
            body = encodeRequest(
                serializer = ResendRequestDto.serializer(),
                value = ResendRequestDto(AuthWireUuid.canonicalString(pendingId))
            )
        )

        execute(request).requireBodyless(HttpURLConnection.HTTP_ACCEPTED)
    }

    override suspend fun requestPasswordReset(email: String) {
        validateEmail(email)
        val request = makeRequest(
            url = endpoint("password-reset/request"),
            body = encodeRequest(
                serializer = PasswordResetRequestDto.serializer(),
                value = PasswordResetRequestDto(email)
            )
        )

        execute(request).requireBodyless(HttpURLConnection.HTTP_ACCEPTED)
    }

    override suspend fun login(request: AuthLoginRequest): AuthSessionResponse {
        validateEmail(request.email)
        validateLoginPassword(request.password)
        val deviceName = request.deviceName
        // deviceName and appVersion are optional, and null skips the check. Because wireJson has
        // explicitNulls off, null fields are left out of the JSON entirely. Both ranges start at
        // 0, so an empty string passes.
        if (deviceName != null && !AuthWireValidation.isBounded(deviceName, 0..128)) {
            throw AuthTransportException.InvalidRequest(
                AuthRequestValidationError.DEVICE_NAME_LENGTH
            )
        }
        val appVersion = request.appVersion
        if (appVersion != null && !AuthWireValidation.isBounded(appVersion, 0..32)) {
            throw AuthTransportException.InvalidRequest(
                AuthRequestValidationError.APP_VERSION_LENGTH
            )
        }
        // platform is fixed to android for every login, and the device id goes out in
        // AuthWireUuid's canonical string form.
        val wireRequest = LoginRequestDto(
            email = request.email,
            password = request.password,
            deviceId = AuthWireUuid.canonicalString(request.deviceId),
            platform = "android",
            deviceName = request.deviceName,
            appVersion = request.appVersion
        )
        val urlRequest = makeRequest(
            url = endpoint("login"),
            body = encodeRequest(LoginRequestDto.serializer(), wireRequest)
        )
        return execute(urlRequest).decodeJson(HttpURLConnection.HTTP_OK) { body ->
            decodeSessionResponse(body)
        }
    }

    override suspend fun refresh(refreshToken: String): AuthSessionResponse {
        // Uses the same 1..256 bound that decodeSessionResponse applies to refresh tokens it
        // receives, so a token accepted from the server also passes this check.
        if (!AuthWireValidation.isBounded(refreshToken, 1..256)) {
            throw AuthTransportException.InvalidRequest(
                AuthRequestValidationError.REFRESH_TOKEN_LENGTH
            )
        }
        val request = makeRequest(
            url = endpoint("refresh"),
            body = encodeRequest(RefreshRequestDto.serializer(), RefreshRequestDto(refreshToken))
        )
        return execute(request).decodeJson(HttpURLConnection.HTTP_OK) { body ->
            decodeSessionResponse(body)
        }
    }

    override suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
        accessToken: String
    ) {
        // The bearer check comes first, so an invalid token is reported as InvalidBearerToken
        // before either password is examined. The current password only needs the login bounds of
        // 1..1024, while the new one must meet the policy range.
        if (!AuthWireValidation.isValidBearerToken(accessToken)) {
            throw AuthTransportException.InvalidBearerToken()
        }
        validateLoginPassword(currentPassword)
        validateNewPassword(newPassword)
        val request = makeRequest(
            url = endpoint("password/change"),
            body = encodeRequest(
                PasswordChangeRequestDto.serializer(),
                PasswordChangeRequestDto(
                    currentPassword = currentPassword,
                    newPassword = newPassword
                )
            ),
            bearerToken = accessToken
        )
        execute(request).requireBodyless(HttpURLConnection.HTTP_NO_CONTENT)
    }

    override suspend fun logout(accessToken: String) {
        if (!AuthWireValidation.isValidBearerToken(accessToken)) {
            throw AuthTransportException.InvalidBearerToken()
        }
        // Logout carries no payload; makeRequest turns the null body into an empty POST with no
        // Content-Type. Success is exactly 204.
        val request = makeRequest(
            url = endpoint("logout"),
            body = null,
            bearerToken = accessToken
        )
        execute(request).requireBodyless(HttpURLConnection.HTTP_NO_CONTENT)
    }

    private fun endpoint(path: String): okhttp3.HttpUrl {
        // addPathSegments splits on slashes, so register/confirm adds two segments, register and
        // confirm, rather than one segment with an encoded slash.
        return authUrl.newBuilder().addPathSegments(path).build()
    }

    private fun makeRequest(
        url: okhttp3.HttpUrl,
        body: ByteArray?,
        bearerToken: String? = null,
        additionalHeaders: Map<String, String> = emptyMap()
    ): Request {
        // header replaces any earlier value with the same name, so an additionalHeaders entry
        // named Accept or Cache-Control would overwrite the default set here.
        val builder = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")

        if (bearerToken != null) {
            builder.header("Authorization", "Bearer $bearerToken")
        }
        additionalHeaders.forEach { (name, value) -> builder.header(name, value) }
        // Every endpoint is a POST, logout included. A null body becomes a zero-length body with
        // no media type, while a real body is labelled application/json.
        builder.post((body ?: ByteArray(0)).toRequestBody(if (body == null) null else jsonMediaType))
        return builder.build()
    }

    private fun <Value> encodeRequest(
        serializer: kotlinx.serialization.KSerializer<Value>,
        value: Value
    ): ByteArray {
        // Encoding failures come out as a protocol violation of kind RequestEncoding instead of a
        // raw SerializationException.
        return try {
            wireJson.encodeToString(serializer, value).encodeToByteArray()
        } catch (_: SerializationException) {
            throw AuthTransportException.ProtocolViolation(
                AuthProtocolViolation.RequestEncoding
            )
        }
    }

    private suspend fun execute(request: Request): AuthHttpExchange {
        // use closes the response after the body has been read into memory, so the returned
        // exchange holds no open connection.
        return client.newCall(request).await().use { response ->
            if (response.code in 300..399) {
                throw AuthTransportException.ProtocolViolation(
                    AuthProtocolViolation.Redirect(response.code)
                )
            }
            // An IOException while reading the body, such as a dropped connection, is wrapped as
            // Transport, the same type await uses for failures before a response arrives.
            val body = try {
                response.body.bytes()
            } catch (error: IOException) {
                throw AuthTransportException.Transport(error)
            }
            AuthHttpExchange(
                statusCode = response.code,
                contentType = response.header("Content-Type"),
                body = body,
                retryAfter = response.header("Retry-After"),
                wwwAuthenticate = response.header("WWW-Authenticate"),
                requestIdHeader = response.header("X-Request-Id")
            )
        }
    }

    /**
     * Bridges OkHttp's callback-based enqueue into a suspend call; cancelling the coroutine
     * cancels the HTTP call through invokeOnCancellation.
     */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                // When the coroutine was already cancelled, OkHttp reports the aborted call
                // through onFailure. Returning early avoids resuming a continuation that is
                // already cancelled.
                if (continuation.isCancelled) return
                // A call cancelled by other means surfaces as cancellation rather than as a
                // Transport error. On the JVM, this CancellationException is the type coroutines
                // treat as cancellation.
                if (call.isCanceled()) {
                    continuation.resumeWithException(CancellationException("Auth call cancelled"))
                } else {
                    continuation.resumeWithException(AuthTransportException.Transport(error))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                continuation.resume(response)
            }
        })
    }

    /**
     * Order matters: the status is checked first so error responses go to serviceError, then the
     * content type is checked, and only then is the body decoded as UTF-8. Decoder failures and
     * AuthWireValueException from the lambda both become MalformedSuccess carrying the actual
     * status.
     */
    private fun <Value> AuthHttpExchange.decodeJson(
        expectedStatus: Int,
        decode: (String) -> Value
    ): Value {
        requireExactSuccess(expectedStatus)
        requireJson()
        return try {
            decode(body.decodeToString())
        } catch (_: SerializationException) {
            throw AuthTransportException.ProtocolViolation(
                AuthProtocolViolation.MalformedSuccess(statusCode)
            )
        } catch (_: AuthWireValueException) {
            throw AuthTransportException.ProtocolViolation(
                AuthProtocolViolation.MalformedSuccess(statusCode)
            )
        }
    }

    /**
     * An empty success needs all three conditions: the exact status, zero body bytes, and no
     * Content-Type header at all.
     */
    private fun AuthHttpExchange.requireBodyless(expectedStatus: Int) {
        requireExactSuccess(expectedStatus)
        if (body.isNotEmpty()) {
            throw AuthTransportException.ProtocolViolation(
                AuthProtocolViolation.NonEmptyBody(statusCode)
            )
        }
        if (contentType != null) {
            throw AuthTransportException.ProtocolViolation(
                AuthProtocolViolation.UnexpectedBodylessContentType(contentType)
            )
        }
    }

    // Any other 2xx status is a protocol violation; non-2xx statuses become service errors.
    private fun AuthHttpExchange.requireExactSuccess(expectedStatus: Int) {
        // For example, expecting 201 and receiving 200 raises UnexpectedSuccessStatus(201, 200),
        // while receiving 409 skips this check and reaches serviceError below.
        if (statusCode in 200..299 && statusCode != expectedStatus) {
            throw AuthTransportException.ProtocolViolation(
                AuthProtocolViolation.UnexpectedSuccessStatus(expectedStatus, statusCode)
            )
        }
        if (statusCode != expectedStatus) throw serviceError()
    }

    private fun AuthHttpExchange.requireJson() {
        // Parameters and case are ignored, so Application/JSON; charset=utf-8 becomes
        // application/json and passes. A missing header gives null and fails.
        val mediaType = contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
        if (mediaType != "application/json") {
            throw AuthTransportException.ProtocolViolation(
                AuthProtocolViolation.InvalidContentType(contentType)
            )
        }
    }

    /**
     * Returns the error to raise rather than throwing it. The exceptions are requireJson and
     * retryAfterSeconds, which throw their own violations directly when an error response has a
     * non-JSON type or a bad Retry-After.
     */
    private fun AuthHttpExchange.serviceError(): AuthTransportException {
        requireJson()
        val envelope = try {
            wireJson.decodeFromString(ErrorEnvelopeDto.serializer(), body.decodeToString())
        } catch (_: SerializationException) {
            return AuthTransportException.ProtocolViolation(
                AuthProtocolViolation.MalformedError(statusCode)
            )
        }
        val bodyRequestId = envelope.error.requestId
        // If both the body and X-Request-Id carry a request id, they must match. When only one is
        // present it is used, and the body's id is preferred.
        if (bodyRequestId != null && requestIdHeader != null && bodyRequestId != requestIdHeader) {
            return AuthTransportException.ProtocolViolation(
                AuthProtocolViolation.RequestIdMismatch(bodyRequestId, requestIdHeader)
            )
        }
        val requestId = bodyRequestId ?: requestIdHeader
        // Matching is on the status and error code together, so a known code with an unexpected
        // status, such as 400 with rate_limited, falls through to UnexpectedHttp.
        return when (statusCode to envelope.error.code) {
            HttpURLConnection.HTTP_UNAUTHORIZED to "unauthorized" -> {
                // An unauthorized 401 must carry a WWW-Authenticate value of exactly Bearer. A
                // missing header, or one with extra parameters, becomes InvalidWwwAuthenticate.
                if (wwwAuthenticate != "Bearer") {
                    return AuthTransportException.ProtocolViolation(
                        AuthProtocolViolation.InvalidWwwAuthenticate(wwwAuthenticate)
                    )
                }
                AuthTransportException.Unauthorized(requestId)
            }
            HttpURLConnection.HTTP_UNAUTHORIZED to "invalid_credentials" ->
                AuthTransportException.InvalidCredentials(requestId)
            HttpURLConnection.HTTP_BAD_REQUEST to "registration_code_invalid" ->
                AuthTransportException.RegistrationCodeInvalid(requestId)
            HttpURLConnection.HTTP_BAD_REQUEST to "registration_setup_token_invalid" ->
                AuthTransportException.RegistrationSetupTokenInvalid(requestId)
            422 to "password_policy_violation" -> AuthTransportException.PasswordPolicyViolation(
                requirements = envelope.policyRequirements(),
                requestId = requestId
            )
            422 to "password_too_common" -> AuthTransportException.PasswordTooCommon(requestId)
            HttpURLConnection.HTTP_CONFLICT to "email_already_registered" ->
                AuthTransportException.EmailAlreadyRegistered(requestId)
            HttpURLConnection.HTTP_CONFLICT to "idempotency_key_reused" ->
                AuthTransportException.IdempotencyKeyReused(requestId)
            HttpURLConnection.HTTP_CONFLICT to "device_conflict" ->
                AuthTransportException.DeviceConflict(requestId)
            // Both retryable cases need a valid Retry-After. A missing or malformed header makes
            // retryAfterSeconds throw InvalidRetryAfter instead of returning the rate-limit error.
            429 to "rate_limited" -> AuthTransportException.RateLimited(
                retryAfterSeconds = retryAfterSeconds(),
                requestId = requestId
            )
            503 to "email_delivery_unavailable" ->
                AuthTransportException.EmailDeliveryUnavailable(
                    retryAfterSeconds = retryAfterSeconds(),
                    requestId = requestId
                )
            422 to "validation_failed" -> AuthTransportException.ValidationFailed(requestId)
            500 to "internal" -> AuthTransportException.InternalServer(requestId)
            else -> AuthTransportException.UnexpectedHttp(statusCode, envelope.error.code, requestId)
        }
    }

    private fun ErrorEnvelopeDto.policyRequirements(): List<String> {
        // A missing details object, or a requirements value that is not an array, gives an empty
        // list. Non-string entries are dropped: [min_length as a string, 3, null] yields only
        // min_length, since 3 and null are primitives whose isString is false.
        val requirementsElement = error.details?.get("requirements") as? JsonArray ?: return emptyList()
        return requirementsElement.mapNotNull { element ->
            val primitive = element as? JsonPrimitive ?: return@mapNotNull null
            if (!primitive.isString) null else primitive.content
        }
    }

    private fun AuthHttpExchange.retryAfterSeconds(): Int {
        val value = retryAfter
        // Only plain decimal seconds are accepted, so HTTP dates and signs are rejected. Worked
        // cases: 120 gives 120. 0120 parses to 120, but the text 120 differs from 0120, so it is
        // rejected. A digit string beyond the Int range makes toIntOrNull return null and is
        // rejected.
        val seconds = if (value.isNullOrEmpty() || value.any { it !in '0'..'9' }) {
            null
        } else {
            value.toIntOrNull()
        }
        if (seconds == null || seconds.toString() != value) {
            throw AuthTransportException.ProtocolViolation(
                AuthProtocolViolation.InvalidRetryAfter(value)
            )
        }
        return seconds
    }

    /**
     * Each check throws AuthWireValueException, which decodeJson turns into MalformedSuccess(200).
     * tokenType must be exactly Bearer, with case counting.
     */
    private fun decodeSessionResponse(body: String): AuthSessionResponse {
        val dto = wireJson.decodeFromString(SessionResponseDto.serializer(), body)
        if (!AuthWireValidation.isValidBearerToken(dto.accessToken)) {
            throw AuthWireValueException("accessToken")
        }
        if (!AuthWireValidation.isBounded(dto.refreshToken, 1..256)) {
            throw AuthWireValueException("refreshToken")
        }
        if (dto.tokenType != "Bearer") {
            throw AuthWireValueException("tokenType")
        }
        return AuthSessionResponse(
            accessToken = dto.accessToken,
            refreshToken = dto.refreshToken,
            tokenType = dto.tokenType,
            accessTokenExpiresAt = AuthWireInstant.parse(dto.accessTokenExpiresAt),
            refreshTokenExpiresAt = AuthWireInstant.parse(dto.refreshTokenExpiresAt),
            userId = AuthWireUuid.parseNonZero(dto.userId, "userId"),
            accountId = AuthWireUuid.parseNonZero(dto.accountId, "accountId"),
            deviceId = AuthWireUuid.parseNonZero(dto.deviceId, "deviceId")
        )
    }

    private fun validateEmail(email: String) {
        // The bound applies after trimming, so an email made only of spaces counts as empty and is
        // rejected.
        val value = email.trim()
        if (!AuthWireValidation.isBounded(value, 1..320)) {
            throw AuthTransportException.InvalidRequest(AuthRequestValidationError.EMAIL_LENGTH)
        }
    }

    private fun validateNewPassword(password: String) {
        // Bounds come from AccountPasswordPolicy, so changing its constants changes the local
        // check in both completeRegistration and changePassword.
        if (!AuthWireValidation.isBounded(password, AccountPasswordPolicy.MINIMUM_LENGTH..AccountPasswordPolicy.MAXIMUM_LENGTH)) {
            throw AuthTransportException.InvalidRequest(AuthRequestValidationError.PASSWORD_LENGTH)
        }
    }

    private fun validateLoginPassword(password: String) {
        // Wider than the new-password policy check; this bound is used for login and for the
        // current password in changePassword.
        if (!AuthWireValidation.isBounded(password, 1..1024)) {
            throw AuthTransportException.InvalidRequest(
                AuthRequestValidationError.LOGIN_PASSWORD_LENGTH
            )
        }
    }

    private fun validateSetupToken(token: String) {
        if (!AuthWireValidation.isBounded(token, 1..256)) {
            throw AuthTransportException.InvalidRequest(
                AuthRequestValidationError.SETUP_TOKEN_LENGTH
            )
        }
    }

    private fun validateRegistrationCode(code: String) {
        // Requires exactly six ASCII digits: 012345 passes, while 12345 and 12a456 fail. Digits
        // from other scripts also fail, because the range is '0'..'9'.
        if (code.length != 6 || code.any { it !in '0'..'9' }) {
            throw AuthTransportException.InvalidRequest(
                AuthRequestValidationError.REGISTRATION_CODE_FORMAT
            )
        }
    }

    companion object {
        private val jsonMediaType = "application/json".toMediaType()
        /**
         * Defaults are not encoded and null properties are omitted, so optional request fields
         * that were not set are left out of the JSON. The same instance decodes responses and
         * error envelopes.
         */
        internal val wireJson = Json {
            encodeDefaults = false
            explicitNulls = false
        }

        /**
         * Redirects are off so that execute can reject 3xx responses. The connect, read and write
         * phases each get 30 seconds, and the whole call gets 60.
         */
        fun defaultClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(Duration.ofSeconds(30))
                .readTimeout(Duration.ofSeconds(30))
                .writeTimeout(Duration.ofSeconds(30))
                .callTimeout(Duration.ofSeconds(60))
                .build()
        }
    }
}
