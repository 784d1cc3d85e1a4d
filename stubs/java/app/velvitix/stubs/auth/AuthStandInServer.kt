// Stand-in, not the real sign-in service: a plain in-process HTTP server on this machine that
// answers the auth client's calls (/api/v1/auth/...) and account deletion
// (/api/v1/account/deletion-requests...) with the shapes and status codes the client checks.
// Accounts, pending registrations and tokens live in memory for the run; the code a new user
// would get by email is printed (and kept in sentCodes). Other stand-ins on the same host add
// their contexts to httpServer and check bearer tokens through tokens.
package app.velvitix.stubs.auth

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AuthStandInServer(val tokens: StandInTokenRegistry = StandInTokenRegistry()) {
    private class Account(val userId: UUID, val accountId: UUID, val email: String, var password: String)
    private class Pending(val email: String, var code: String, var setupToken: String? = null)
    private class DeletionRequest(val accountId: UUID, val recoveryToken: String, val expiresAt: Instant)
    private class Reply(val status: Int, val body: JsonObject? = null, val headers: Map<String, String> = emptyMap())

    private val random = SecureRandom()
    private val accounts = mutableMapOf<String, Account>()
    private val pending = mutableMapOf<UUID, Pending>()
    private val registerKeys = mutableMapOf<UUID, UUID>()
    private val completeKeys = mutableMapOf<UUID, Account>()
    private val deletionKeys = mutableMapOf<UUID, UUID>()
    private val deletions = mutableMapOf<UUID, DeletionRequest>()
    private val committedDeletions = mutableSetOf<UUID>()

    /** The last code "emailed" to each address, as the user would read it from the mail. */
    val sentCodes: MutableMap<String, String> = mutableMapOf()

    val httpServer: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL the app's transports take, e.g. http://127.0.0.1:PORT. */
    val baseUrl: String get() = "http://127.0.0.1:${httpServer.address.port}"

    init {
        httpServer.createContext("/api/v1/auth/") { exchange -> respond(exchange) { auth(exchange) } }
        httpServer.createContext("/api/v1/account/deletion-requests") { exchange -> respond(exchange) { deletion(exchange) } }
    }

    fun start(): AuthStandInServer = apply { httpServer.start() }

    fun stop() = httpServer.stop(0)

    private fun auth(exchange: HttpExchange): Reply {
        val body = readJson(exchange)
        fun text(name: String) = body?.get(name)?.jsonPrimitive?.content.orEmpty()
        val authorization = exchange.requestHeaders.getFirst("Authorization")
        return when (exchange.requestURI.path.removePrefix("/api/v1/auth/")) {
            "email-status" -> Reply(200, buildJsonObject { put("registered", text("email") in accounts) })
            "register" -> {
                val key = UUID.fromString(exchange.requestHeaders.getFirst("Idempotency-Key"))
                val pendingId = registerKeys.getOrPut(key) {
                    UUID.randomUUID().also { pending[it] = Pending(text("email"), "") ; sendCode(it) }
                }
                Reply(202, buildJsonObject { put("pendingId", pendingId.toString()) })
            }
            "register/resend" -> {
                val pendingId = runCatching { UUID.fromString(text("pendingId")) }.getOrNull()
                if (pendingId == null || pendingId !in pending) error(422, "validation_failed")
                else Reply(202).also { sendCode(pendingId) }
            }
            "register/confirm" -> {
                val registration = runCatching { pending[UUID.fromString(text("pendingId"))] }.getOrNull()
                if (registration == null || registration.code != text("code")) {
                    error(400, "registration_code_invalid")
                } else {
                    val setupToken = registration.setupToken ?: newToken().also { registration.setupToken = it }
                    Reply(200, buildJsonObject {
                        put("setupToken", setupToken)
                        put("expiresAt", wireInstant(tokens.clock.instant().plus(Duration.ofMinutes(30))))
                    })
                }
            }
            "register/complete" -> {
                val key = UUID.fromString(exchange.requestHeaders.getFirst("Idempotency-Key"))
                val done = completeKeys[key]
                val registration = pending.values.firstOrNull { it.setupToken == text("setupToken") }
                when {
                    done != null -> created(done)
                    registration == null -> error(400, "registration_setup_token_invalid")
                    registration.email in accounts -> error(409, "email_already_registered")
                    else -> {
                        val account = Account(UUID.randomUUID(), UUID.randomUUID(), registration.email, text("password"))
                        accounts[account.email] = account
                        completeKeys[key] = account
                        pending.values.remove(registration)
                        created(account)
                    }
                }
            }
            "login" -> {
                val account = accounts[text("email")]
                if (account == null || account.password != text("password")) error(401, "invalid_credentials")
                else session(account, UUID.fromString(text("deviceId")))
            }
            "refresh" -> {
                val grant = tokens.redeemRefresh(text("refreshToken"))
                val account = grant?.let { g -> accounts.values.firstOrNull { it.accountId == g.accountId } }
                if (grant == null || account == null) unauthorized() else session(account, grant.deviceId)
            }
            "password/change" -> {
                val account = accountOf(tokens.grantFor(authorization))
                when {
                    account == null -> unauthorized()
                    account.password != text("currentPassword") -> error(401, "invalid_credentials")
                    else -> Reply(204).also { account.password = text("newPassword") }
                }
            }
            "password-reset/request" -> Reply(202).also {
                if (text("email") in accounts) println("[auth stand-in] password reset link sent to ${text("email")}")
            }
            "logout" -> if (tokens.grantFor(authorization) == null) unauthorized() else Reply(204).also { tokens.revokeSession(authorization) }
            else -> error(404, "not_found")
        }
    }

    private fun deletion(exchange: HttpExchange): Reply {
        val body = readJson(exchange)
        fun text(name: String) = body?.get(name)?.jsonPrimitive?.content.orEmpty()
        val path = exchange.requestURI.path.removePrefix("/api/v1/account/deletion-requests")
        if (path.isEmpty()) {
            val account = accountOf(tokens.grantFor(exchange.requestHeaders.getFirst("Authorization")))
                ?: return error(401, "unauthorized")
            if (account.password != text("currentPassword")) return error(401, "invalid_credentials")
            val key = UUID.fromString(exchange.requestHeaders.getFirst("Idempotency-Key"))
            val requestId = deletionKeys.getOrPut(key) {
                UUID.randomUUID().also {
                    deletions[it] = DeletionRequest(account.accountId, newToken(), tokens.clock.instant().plus(Duration.ofMinutes(30)))
                }
            }
            val request = deletions.getValue(requestId)
            return Reply(201, buildJsonObject {
                put("requestId", requestId.toString())
                put("recoveryToken", request.recoveryToken)
                put("expiresAt", wireInstant(request.expiresAt))
            })
        }
        val requestId = runCatching { UUID.fromString(path.removePrefix("/").removeSuffix("/commit")) }.getOrNull()
        val request = requestId?.let(deletions::get)
        return when {
            request == null || request.recoveryToken != text("recoveryToken") -> error(400, "account_deletion_request_invalid")
            requestId in committedDeletions -> Reply(204)
            !request.expiresAt.isAfter(tokens.clock.instant()) -> error(410, "account_deletion_request_expired")
            else -> {
                accounts.values.removeAll { it.accountId == request.accountId }
                tokens.revokeAccount(request.accountId)
                committedDeletions += requestId
                Reply(204)
            }
        }
    }

    private fun sendCode(pendingId: UUID) {
        val registration = pending.getValue(pendingId)
        registration.code = "%06d".format(random.nextInt(1_000_000))
        sentCodes[registration.email] = registration.code
        println("[auth stand-in] registration code for ${registration.email}: ${registration.code}")
    }

    private fun accountOf(grant: StandInTokenRegistry.Grant?) =
        grant?.let { g -> accounts.values.firstOrNull { it.accountId == g.accountId } }

    private fun created(account: Account) = Reply(201, buildJsonObject {
        put("userId", account.userId.toString())
        put("accountId", account.accountId.toString())
        put("email", account.email)
    })

    private fun session(account: Account, deviceId: UUID): Reply {
        val issued = tokens.issue(account.userId, account.accountId, deviceId)
        return Reply(200, buildJsonObject {
            put("accessToken", issued.accessToken)
            put("refreshToken", issued.refreshToken)
            put("tokenType", "Bearer")
            put("accessTokenExpiresAt", wireInstant(issued.access.expiresAt))
            put("refreshTokenExpiresAt", wireInstant(issued.refresh.expiresAt))
            put("userId", account.userId.toString())
            put("accountId", account.accountId.toString())
            put("deviceId", deviceId.toString())
        })
    }

    private fun unauthorized() = error(401, "unauthorized", mapOf("WWW-Authenticate" to "Bearer"))

    private fun error(status: Int, code: String, headers: Map<String, String> = emptyMap()) =
        Reply(status, buildJsonObject {
            put("error", buildJsonObject {
                put("code", code)
                put("message", code.replace('_', ' '))
            })
        }, headers)

    private fun readJson(exchange: HttpExchange): JsonObject? {
        val text = exchange.requestBody.readBytes().decodeToString()
        return if (text.isEmpty()) null else Json.parseToJsonElement(text).jsonObject
    }

    private fun respond(exchange: HttpExchange, handle: () -> Reply) {
        val reply = try {
            synchronized(this) { handle() }
        } catch (failure: RuntimeException) {
            error(422, "validation_failed")
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        val bytes = reply.body?.toString()?.encodeToByteArray()
        if (bytes == null) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
        exchange.close()
    }

    private fun newToken(): String = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")

    private fun wireInstant(instant: Instant): String = instant.truncatedTo(ChronoUnit.SECONDS).toString()
}
