package app.velvitix.feature.selfupdate.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Resolves the fixed APK origin. Only HTTPS to the production host is accepted, with one exception: when
 * [resolve] is told to allow them, the local test hosts `10.0.2.2` (the emulator host loopback) and `127.0.0.1`
 * are accepted as well. Any other host, and plain HTTP to the production host, is rejected.
 */
object SelfUpdateEndpoint {
    const val PRODUCTION_HOST = "selfupdate.example"
    val LOCAL_TEST_HOSTS = setOf("10.0.2.2", "127.0.0.1")

    /** @return the validated APK URL, or null when unparsable or not an allowed origin. */
    fun resolve(rawUrl: String, allowLocalTestHosts: Boolean): HttpUrl? {
        val url = rawUrl.toHttpUrlOrNull() ?: return null
        // The host must match exactly over HTTPS; the port is not checked.
        val productionHttps = url.isHttps && url.host == PRODUCTION_HOST
        // Local hosts pass over either scheme, but only when the caller opts in.
        val localTestHttp = allowLocalTestHosts && url.host in LOCAL_TEST_HOSTS // non-HTTPS is allowed only for loopback
        if (!productionHttps && !localTestHttp) return null
        return url
    }
}
