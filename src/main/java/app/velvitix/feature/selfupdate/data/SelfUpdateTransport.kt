package app.velvitix.feature.selfupdate.data

import java.io.File

/**
 * Abstracts the outbound HTTP calls so the data layer can be tested without a network stack,
 * while production binds [OkHttpSelfUpdateTransport].
 */
interface SelfUpdateTransport {
    /**
     * Fetches the resolved APK URL's HTTP HEAD metadata — response headers only, no body, with lower-cased names.
     */
    suspend fun head(): Map<String, String>

    /**
     * Streams the APK GET body into [destination]. [onProgress] receives the cumulative bytes written and the declared
     * total (`Content-Length`, or null when absent).
     */
    suspend fun download(destination: File, onProgress: (bytesWritten: Long, totalBytes: Long?) -> Unit)
}
