package app.velvitix.core.auth.transport

/**
 * Raw HTTP facts observed by a transport.
 */
internal class AuthHttpExchange(
    val statusCode: Int,
    val contentType: String?,
    val body: ByteArray,
    val retryAfter: String?,
    val wwwAuthenticate: String?,
    val requestIdHeader: String?,
)
