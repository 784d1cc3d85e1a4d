package app.velvitix.core.sync.trigger

/** Stable post-execution automatic trigger outcome; contains no sync failure context. */
internal sealed interface SyncAutoRunClassification {
    /** Published sync completion carrying only whether user-visible attention is required. */
    data class Succeeded(
        /** Whether the completed sync left something that needs user attention. */
        val attentionRequired: Boolean,
    ) : SyncAutoRunClassification

    /** Durable sync state intentionally requires user attention; no current-client retry. */
    data object ActionRequired : SyncAutoRunClassification

    /** Another foreground sync owns the serialized lane or preflight; never replay it immediately. */
    data object SkippedAlreadyRunning : SyncAutoRunClassification

    /** Authenticated cache or scoped read replica is not ready; defer to a later lifecycle/user opportunity. */
    data object ReplicaNotReady : SyncAutoRunClassification

    /** Authentication is unavailable; no query value or raw exception is exposed. */
    data object RequiresLogin : SyncAutoRunClassification

    /** Retryable network or rate-limit class. The value originates only from structured transport failure. */
    data class TransportFailure(
        /** Server delay hint when supplied by the transport failure. */
        val retryAfterSeconds: Int?,
    ) : SyncAutoRunClassification

    /** The server requires a newer protocol contract than this client speaks. */
    data object ClientOutdated : SyncAutoRunClassification

    /** The run was cancelled. */
    data object Interrupted : SyncAutoRunClassification

    /** A retryable or non-current-client condition that must not enter an immediate retry loop. */
    data object Deferred : SyncAutoRunClassification
}
