/*
 * Runs a block with a credential and retries it once with a replacement credential, but only after
 * a failure the predicate calls unauthorized; if the retry also fails as unauthorized, the session
 * is invalidated before the error is rethrown.
 */
package app.velvitix.core.auth.session

import java.util.concurrent.CancellationException

object BoundedUnauthorizedRetry {
    suspend fun <Credential, Value> run(
        isUnauthorized: (Throwable) -> Boolean,
        credential: suspend () -> Credential,
        replacementCredential: suspend (Credential) -> Credential,
        invalidateSession: suspend (Credential) -> Unit,
        block: suspend (Credential) -> Value
    ): Value {
        val firstCredential = credential()
        try {
            return block(firstCredential)
        } catch (error: Throwable) {
            // Errors the predicate rejects propagate at once, and no replacement credential is
            // fetched.
            if (!isUnauthorized(error)) throw error
        }

        val secondCredential = replacementCredential(firstCredential)
        try {
            return block(secondCredential)
        } catch (retryError: Throwable) {
            if (isUnauthorized(retryError)) {
                try {
                    invalidateSession(secondCredential)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (ignored: Exception) {
                    // A failed invalidation must not hide the original error.
                }
            }
            throw retryError
        }
    }
}
