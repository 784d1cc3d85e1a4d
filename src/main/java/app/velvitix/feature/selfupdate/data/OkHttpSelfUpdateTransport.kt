package app.velvitix.feature.selfupdate.data

import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * [SelfUpdateTransport] backed by OkHttp.
 *
 * Two client views are derived from the base client with `newBuilder()`: HEAD uses five-second
 * connect/read/write timeouts and a ten-second total-call timeout; the download uses ten-second
 * connect and thirty-second read/write timeouts and no total-call timeout. Redirects are not followed.
 * Cancelling the coroutine cancels the in-flight OkHttp [Call]. The GET writes the body into
 * [destination] through a fixed-size buffer in a cancellable loop, fsyncs the file, and fails when
 * fewer bytes than the declared `Content-Length` arrived.
 */
class OkHttpSelfUpdateTransport(
    private val url: HttpUrl,
    baseClient: OkHttpClient,
) : SelfUpdateTransport {
    // HEAD request deadline.
    private val headClient: OkHttpClient = baseClient.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(HEAD_CONNECT_TIMEOUT)
        .readTimeout(HEAD_READ_TIMEOUT)
        .writeTimeout(HEAD_READ_TIMEOUT)
        .callTimeout(HEAD_CALL_TIMEOUT)
        .build()

    // Download deadline. No total-call timeout, so a large body is bounded only by the per-IO timeouts.
    private val downloadClient: OkHttpClient = baseClient.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(DOWNLOAD_CONNECT_TIMEOUT)
        .readTimeout(DOWNLOAD_READ_TIMEOUT)
        .writeTimeout(DOWNLOAD_READ_TIMEOUT)
        .callTimeout(Duration.ZERO)
        .build()

    override suspend fun head(): Map<String, String> {
        val request = Request.Builder()
            .url(url)
            .head()
            .header("Cache-Control", "no-cache")
            .build()
        val call = headClient.newCall(request)
        // `use` closes the response on every path, including the non-200 throw, so the connection
        // is released.
        return call.await().use { response ->
            if (response.code != HTTP_OK) throw IOException("HEAD ${response.code}")
            val headers = response.headers
            // The size is only a capacity hint; a repeated header leaves the map smaller.
            buildMap(headers.size) {
                for (index in 0 until headers.size) {
                    // Header names are lower-cased; the first value of a repeated header wins.
                    putIfAbsent(headers.name(index).lowercase(Locale.ROOT), headers.value(index))
                }
            }
        }
    }

    override suspend fun download(destination: File, onProgress: (Long, Long?) -> Unit) {
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Cache-Control", "no-cache")
            .build()
        val call = downloadClient.newCall(request)
        // Cancel the in-flight call so coroutine cancellation aborts the body read promptly.
        val cancellation = coroutineContext.job.invokeOnCompletion { cause -> if (cause != null) call.cancel() }
        try {
            call.await().use { response ->
                if (response.code != HTTP_OK) throw IOException("GET ${response.code}")
                val body = response.body
                // OkHttp reports -1 for an unknown length, mapped to null so progress and the
                // length check skip it.
                val expectedBytes = body.contentLength().takeIf { it >= 0L }
                // A failed mkdirs is ignored here; it surfaces when the output stream is opened.
                destination.parentFile?.mkdirs()
                var written = 0L
                body.byteStream().use { input ->
                    destination.outputStream().use { output ->
                        val buffer = ByteArray(COPY_BUFFER_SIZE)
                        while (true) {
                            // Checked once per chunk, so cancellation is seen within one 64 KiB
                            // read.
                            currentCoroutineContext().ensureActive()
                            val read = try {
                                input.read(buffer)
                            } catch (error: IOException) {
                                // Prefer the cancellation cause if the read was aborted by cancel().
                                currentCoroutineContext().ensureActive()
                                throw error
                            }
                            // Sync runs only at a clean end of stream; after an exception the
                            // partial file stays unsynced.
                            if (read < 0) {
                                // Durably flush before the caller uses the file.
                                output.fd.sync()
                                break
                            }
                            output.write(buffer, 0, read)
                            written += read
                            // Runs on the downloading coroutine after every chunk, so a slow
                            // callback slows the copy.
                            onProgress(written, expectedBytes)
                        }
                    }
                }
                // A short stream (fewer bytes than Content-Length) is a torn body.
                if (expectedBytes != null && written != expectedBytes) {
                    // Example: 1000 of 2048 declared bytes throws, and the partial file stays at
                    // destination.
                    throw IOException("Incomplete body: $written of $expectedBytes")
                }
            }
        } finally {
            // Removes the job handler once the download ends, so the job's later completion no
            // longer reaches this finished call.
            cancellation.dispose()
        }
    }

    /** Resumes with the response on success, cancels the call if the coroutine is cancelled first. */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The continuation already completed with cancellation, so nothing waits for this
                // failure.
                if (continuation.isCancelled) return
                // A call stopped by cancel() surfaces as cancellation, not as an IOException.
                if (call.isCanceled()) {
                    continuation.resumeWithException(CancellationException("Self-update call cancelled"))
                } else {
                    continuation.resumeWithException(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A response that races a cancellation has no consumer, and closing it frees the
                // connection.
                if (continuation.isCancelled) {
                    response.close()
                    return
                }
                continuation.resume(response)
            }
        })
    }

    private companion object {
        const val HTTP_OK = 200
        const val COPY_BUFFER_SIZE = 64 * 1024

        /** HEAD limits: a bounded metadata round-trip. */
        val HEAD_CONNECT_TIMEOUT: Duration = Duration.ofSeconds(5)
        /**
         * Also used as the HEAD write timeout.
         */
        val HEAD_READ_TIMEOUT: Duration = Duration.ofSeconds(5)
        val HEAD_CALL_TIMEOUT: Duration = Duration.ofSeconds(10)
        /** Download limits: per-IO timeouts only, no total-call timeout. */
        val DOWNLOAD_CONNECT_TIMEOUT: Duration = Duration.ofSeconds(10)
        /**
         * Also used as the download write timeout.
         */
        val DOWNLOAD_READ_TIMEOUT: Duration = Duration.ofSeconds(30)
    }
}
