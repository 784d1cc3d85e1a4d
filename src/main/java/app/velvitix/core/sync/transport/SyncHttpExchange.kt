/*
 * Status, body and three nullable headers of one sync HTTP exchange.
 */
package app.velvitix.core.sync.transport

public class SyncHttpExchange(
    public val statusCode: Int,
    public val contentType: String?,
    public val body: String,
    public val wwwAuthenticate: String?,
    public val retryAfter: String?,
)
