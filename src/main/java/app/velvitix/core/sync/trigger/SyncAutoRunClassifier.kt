/*
 * Turns the outcome of one automatic sync run into a SyncAutoRunClassification, from either the
 * SyncForegroundResult of a run that returned or the Throwable of a run that failed. The result
 * overload maps each execution outcome to its own case. The failure overload matches exception
 * families by type, then their subtypes or kind, and sends anything unmatched to Deferred. Only
 * failures that carry a retry-after value pass it on. Contract-level rejections go to a private
 * helper that compares the client's level with the levels reported in the failure.
 */
package app.velvitix.core.sync.trigger

import app.velvitix.core.auth.session.AuthSessionManagerException
import app.velvitix.core.auth.transport.AuthTransportException
import app.velvitix.core.sync.SyncReadPublicationException
import app.velvitix.core.sync.binding.SyncInitialBindingException
import app.velvitix.core.sync.execution.SyncForegroundResult
import app.velvitix.core.sync.execution.SyncReadStagingException
import app.velvitix.core.sync.state.SyncStateValidationException
import app.velvitix.core.sync.transport.SyncTransportException
import app.velvitix.core.sync.transport.SyncUploadTransportException
import app.velvitix.core.sync.transport.SyncWireContract

import java.util.concurrent.CancellationException

/**
 * Projects internal sync/auth failures onto a deliberately small automatic-run policy.
 *
 * The returned model intentionally contains no server code, request path, account text,
 * local row, replica identity, or free-form detail. The closed `when` over
 * [SyncForegroundResult] makes any future execution outcome force a compile-time
 * classification decision.
 */
internal object SyncAutoRunClassifier {
    /**
     * With no else branch, this expression compiles only while it names every SyncForegroundResult
     * case, so a new outcome cannot silently fall into a default. Only attentionRequired is copied
     * across from the result.
     */
    fun classify(result: SyncForegroundResult): SyncAutoRunClassification = when (result) {
        is SyncForegroundResult.Succeeded ->
            SyncAutoRunClassification.Succeeded(result.attentionRequired)
        is SyncForegroundResult.ActionRequired -> SyncAutoRunClassification.ActionRequired
        // These cases are matched by equality rather than by type check, so they must stay single
        // objects; if one became a class with fields, this branch would have to become an is
        // check.
        SyncForegroundResult.ReplicaNotReady -> SyncAutoRunClassification.ReplicaNotReady
        // Another run already holds the lane, so this maps to the skipped case, which callers are
        // told never to replay at once.
        SyncForegroundResult.AlreadyRunning -> SyncAutoRunClassification.SkippedAlreadyRunning
        // Has no case of its own and falls into Deferred, so callers wait for a later chance
        // rather than retrying now.
        SyncForegroundResult.StoreUnavailable -> SyncAutoRunClassification.Deferred
    }

    /** [contractLevel] is the protocol contract this client speaks. */
    fun classify(failure: Throwable, contractLevel: Int = SyncWireContract.LEVEL): SyncAutoRunClassification = when (failure) {
        is CancellationException -> SyncAutoRunClassification.Interrupted
        is SyncTransportException -> when (failure) {
            is SyncTransportException.Transport,
            is SyncTransportException.ProtocolViolation,
            is SyncTransportException.InternalServer ->
                SyncAutoRunClassification.TransportFailure(retryAfterSeconds = null)
            is SyncTransportException.UnexpectedHttp ->
                if (failure.statusCode == 429 || failure.statusCode in 500..599) {
                    // The bounds are inclusive, so 429 and 500 through 599 count as retryable
                    // transport failures; for example 503 lands here, while 600 does not. No retry
                    // hint is passed for this subtype.
                    SyncAutoRunClassification.TransportFailure(retryAfterSeconds = null)
                } else {
                    // Any other unexpected status, such as 404 or 409, is treated as deferred
                    // rather than retryable.
                    SyncAutoRunClassification.Deferred
                }
            // Authorization failure ends the automatic run rather than retrying immediately.
            is SyncTransportException.Unauthorized -> SyncAutoRunClassification.RequiresLogin
            // A changed sync epoch needs reconciliation by the user.
            is SyncTransportException.EpochChanged -> SyncAutoRunClassification.ActionRequired
            is SyncTransportException.ContractUnsupported ->
                classifyContractUnsupported(contractLevel, failure)
            is SyncTransportException.CursorExpired,
            is SyncTransportException.IdempotencyKeyReused,
            is SyncTransportException.PushInFlight,
            is SyncTransportException.ValidationFailed -> SyncAutoRunClassification.Deferred
        }
        is SyncUploadTransportException -> when (failure) {
            is SyncUploadTransportException.PageInFlight ->
                SyncAutoRunClassification.TransportFailure(failure.retryAfterSeconds)
            is SyncUploadTransportException.BodyTimeout ->
                SyncAutoRunClassification.TransportFailure(retryAfterSeconds = null)
            is SyncUploadTransportException.Expired,
            is SyncUploadTransportException.Cancelled,
            is SyncUploadTransportException.CasConflict,
            is SyncUploadTransportException.ManifestMismatch,
            is SyncUploadTransportException.SnapshotInvalid -> SyncAutoRunClassification.ActionRequired
            is SyncUploadTransportException.SessionNotFound,
            is SyncUploadTransportException.UploadInFlight,
            is SyncUploadTransportException.SessionReused,
            is SyncUploadTransportException.PageOutOfOrder,
            is SyncUploadTransportException.PageMismatch,
            is SyncUploadTransportException.Incomplete -> SyncAutoRunClassification.Deferred
        }
        // A failed initial binding is not repaired by an immediate replay; surface it instead.
        is SyncInitialBindingException -> SyncAutoRunClassification.ActionRequired
        is SyncReadPublicationException -> SyncAutoRunClassification.Deferred
        is SyncReadStagingException -> SyncAutoRunClassification.Deferred
        // Local sync state failed validation; surface it instead of entering a retry loop.
        is SyncStateValidationException -> SyncAutoRunClassification.ActionRequired
        is AuthSessionManagerException -> when (failure.kind) {
            // Only this kind means the user must sign in again; every other kind, including any
            // added later, reaches the else branch and becomes Deferred.
            AuthSessionManagerException.Kind.REQUIRES_LOGIN ->
                SyncAutoRunClassification.RequiresLogin
            else -> SyncAutoRunClassification.Deferred
        }
        is AuthTransportException -> when (failure) {
            is AuthTransportException.Transport,
            is AuthTransportException.OtherTransportFailure,
            is AuthTransportException.InternalServer,
            is AuthTransportException.ProtocolViolation ->
                SyncAutoRunClassification.TransportFailure(retryAfterSeconds = null)
            is AuthTransportException.RateLimited ->
                SyncAutoRunClassification.TransportFailure(failure.retryAfterSeconds)
            is AuthTransportException.InvalidRequest,
            is AuthTransportException.InvalidBearerToken,
            is AuthTransportException.Unauthorized,
            is AuthTransportException.InvalidCredentials,
            is AuthTransportException.RegistrationCodeInvalid,
            is AuthTransportException.RegistrationSetupTokenInvalid,
            is AuthTransportException.PasswordPolicyViolation,
            is AuthTransportException.PasswordTooCommon,
            is AuthTransportException.EmailAlreadyRegistered,
            is AuthTransportException.IdempotencyKeyReused,
            is AuthTransportException.DeviceConflict,
            is AuthTransportException.EmailDeliveryUnavailable,
            is AuthTransportException.ValidationFailed,
            is AuthTransportException.UnexpectedHttp -> SyncAutoRunClassification.Deferred
        }
        else -> SyncAutoRunClassification.Deferred
    }

    /**
     * The checks run top to bottom and the first match wins, so their order decides the outcome
     * when more than one condition holds.
     */
    private fun classifyContractUnsupported(
        contractLevel: Int,
        failure: SyncTransportException.ContractUnsupported,
    ): SyncAutoRunClassification = when {
        // If the contract reported back differs from the level this client speaks, the range
        // checks below are not trusted and the run is treated as a transport failure. For example,
        // level 4 with a reported 3 lands here.
        failure.receivedContract != contractLevel ->
            SyncAutoRunClassification.TransportFailure(retryAfterSeconds = null)
        // With the reported contract matching, a client level below the server minimum means the
        // client is too old; for example level 3 against minimum 4 gives ClientOutdated.
        contractLevel < failure.minimumContract ->
            SyncAutoRunClassification.ClientOutdated
        // A client level above the server maximum, such as 6 against maximum 5, is treated as a
        // retryable transport failure rather than an outdated client. A level inside the range,
        // such as 4 within 3 to 5, falls through to Deferred.
        contractLevel > failure.maximumContract ->
            SyncAutoRunClassification.TransportFailure(retryAfterSeconds = null)
        else -> SyncAutoRunClassification.Deferred
    }

}
