// Stand-in, not the real update host: a plain in-process HTTP server on this machine that serves
// one APK file it is given at /downloads/app.apk. HEAD answers with the version it was told and the
// SHA-256 it computes from the file, in the object-metadata headers the app's update check reads;
// GET streams the same file with the same headers. It can run on its own loopback port or share the
// auth stand-in's HttpServer, so one server address reaches both.
package app.velvitix.stubs.selfupdate

import com.sun.net.httpserver.HttpContext
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class SelfUpdateStandInServer(
    private val apk: File,
    private val versionCode: Long,
    private val versionName: String? = null,
    sharedServer: HttpServer? = null,
) {
    private val ownsServer = sharedServer == null

    val httpServer: HttpServer =
        sharedServer ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL the app's server address setting takes, e.g. http://127.0.0.1:PORT. */
    val baseUrl: String get() = "http://127.0.0.1:${httpServer.address.port}"

    val context: HttpContext = httpServer.createContext(APK_PATH) { exchange -> exchange.use(::respond) }

    /** Starts the server unless it is shared (the owner of a shared server starts it). */
    fun start(): SelfUpdateStandInServer = apply { if (ownsServer) httpServer.start() }

    fun stop() {
        if (ownsServer) httpServer.stop(0) else httpServer.removeContext(context)
    }

    private fun respond(exchange: HttpExchange) {
        if (exchange.requestURI.path != APK_PATH) return exchange.sendResponseHeaders(404, -1)
        val headers = exchange.responseHeaders
        headers.add("Content-Type", "application/vnd.android.package-archive")
        headers.add("x-amz-meta-versioncode", versionCode.toString())
        headers.add("x-amz-meta-sha256", sha256Hex(apk))
        versionName?.let { headers.add("x-amz-meta-versionname", it) }
        when (exchange.requestMethod) {
            "HEAD" -> {
                // A HEAD response carries its length as a header and sends no body.
                headers.add("Content-Length", apk.length().toString())
                exchange.sendResponseHeaders(200, -1)
            }
            "GET" -> {
                exchange.sendResponseHeaders(200, apk.length())
                apk.inputStream().use { it.copyTo(exchange.responseBody) }
            }
            else -> exchange.sendResponseHeaders(405, -1)
        }
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        /** The path SelfUpdateComponents.UPDATE_PATH names. */
        const val APK_PATH: String = "/downloads/app.apk"
    }
}
