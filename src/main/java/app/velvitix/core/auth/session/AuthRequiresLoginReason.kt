/*
 * Maps login-required reasons to stable strings; fromRawValue returns null for any unmatched
 * string, including differently cased ones.
 */
package app.velvitix.core.auth.session

enum class AuthRequiresLoginReason(val rawValue: String) {
    SESSIONS_REVOKED("sessionsRevoked"),
    INACTIVITY_EXPIRED("inactivityExpired"),
    SERVER_REJECTED_SESSION("serverRejectedSession"),
    ;

    companion object {
        fun fromRawValue(rawValue: String): AuthRequiresLoginReason? =
            entries.firstOrNull { it.rawValue == rawValue }
    }
}
