/*
 * Maps a refresh exception to an AuthRefreshFailure.
 */
package app.velvitix.core.auth.session

import app.velvitix.core.auth.transport.AuthTransportException

import java.io.IOException

object AuthRefreshFailureClassifier {
    /**
     * Unauthorized is REJECTED; Transport is NOT_DELIVERED only when UndeliveredRequestProof
     * accepts its cause, passed as null unless it is an IOException.
     */
    fun classify(failure: Throwable): AuthRefreshFailure = when (failure) {
        is AuthTransportException.Unauthorized -> AuthRefreshFailure.REJECTED
        is AuthTransportException.Transport ->
            if (UndeliveredRequestProof.isProvenUndelivered(failure.cause as? IOException)) {
                AuthRefreshFailure.NOT_DELIVERED
            } else {
                // A delivery that cannot be ruled out counts as ambiguous, not rejected.
                AuthRefreshFailure.AMBIGUOUS
            }
        else -> AuthRefreshFailure.AMBIGUOUS
    }
}
