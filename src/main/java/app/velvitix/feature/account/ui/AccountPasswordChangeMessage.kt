/*
 * A closed set of messages the password change flow can report. Data objects carry nothing, and
 * each data class carries one value: a transport failure kind, a retry delay in seconds, or a
 * highlight flag.
 */
package app.velvitix.feature.account.ui

sealed interface AccountPasswordChangeMessage {
    data object CurrentPasswordLength : AccountPasswordChangeMessage
    data object VaultUnavailable : AccountPasswordChangeMessage
    data class NotDelivered(val kind: AccountTransportFailure) : AccountPasswordChangeMessage
    data object RequestRejected : AccountPasswordChangeMessage
    /**
     * The delay is stored as whole seconds in an Int, and equality compares it.
     */
    data class RateLimited(val retryAfterSeconds: Int) : AccountPasswordChangeMessage
    data object UnknownOutcome : AccountPasswordChangeMessage
    data object SessionEnded : AccountPasswordChangeMessage
    data object SessionChanged : AccountPasswordChangeMessage
    data object PasswordTooCommon : AccountPasswordChangeMessage
    data object NewPasswordLength : AccountPasswordChangeMessage
    /**
     * Two policy messages are equal only when their hasHighlight flags match.
     */
    data class PasswordPolicy(val hasHighlight: Boolean) : AccountPasswordChangeMessage
}
