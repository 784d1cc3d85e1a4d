/*
 * Sealed set of singleton ways a sync exchange can break protocol, so a when over them is
 * exhaustive.
 */
package app.velvitix.core.sync.transport

public sealed interface SyncProtocolViolation {
    /**
     * These first three match SyncHttpExchange's contentType, wwwAuthenticate and retryAfter
     * headers.
     */
    public data object InvalidContentType : SyncProtocolViolation
    public data object InvalidWwwAuthenticate : SyncProtocolViolation
    public data object InvalidRetryAfter : SyncProtocolViolation
    public data object InvalidContractUnsupportedDetails : SyncProtocolViolation
    public data object MalformedSuccess : SyncProtocolViolation
    public data object NonEmptyBody : SyncProtocolViolation
    public data object MalformedError : SyncProtocolViolation
    public data object Redirect : SyncProtocolViolation
}
