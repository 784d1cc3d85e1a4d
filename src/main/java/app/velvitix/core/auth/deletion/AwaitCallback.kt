/*
 * Bridges an OkHttp asynchronous callback to a suspended coroutine: a response resumes it with
 * that response, and a failure resumes it with a CancellationException if the call was cancelled
 * or a wrapped transport error otherwise.
 */
package app.velvitix.core.auth.deletion

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class AwaitCallback(
    private val continuation: CancellableContinuation<Response>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Once the coroutine itself is cancelled, the failure that cancelling the call produces is
        // dropped.
        if (continuation.isCancelled) return
        continuation.resumeWithException(
            if (call.isCanceled()) {
                CancellationException("Deletion call cancelled")
            } else {
                AccountDeletionTransportException.Transport(e)
            }
        )
    }

    override fun onResponse(call: Call, response: Response) {
        continuation.resume(response)
    }
}
