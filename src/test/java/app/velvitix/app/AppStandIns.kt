package app.velvitix.app

import app.velvitix.app.environment.AppContainer
import app.velvitix.stubs.auth.AndroidKeyStoreStandIn
import app.velvitix.stubs.auth.AuthStandInServer
import app.velvitix.stubs.selfupdate.SelfUpdateStandInServer
import app.velvitix.stubs.sync.SyncStandInServer
import java.io.File

/**
 * The stand-ins of stubs/ for a run of the whole app: the auth server with the sync and update
 * servers on its port, the server address setting pointed there, and the keystore stand-in. Call it
 * before Robolectric creates VelvitixApplication (from @BeforeClass), which reads the setting.
 */
internal object AppStandIns {
    /** The update stand-in serves the build's own package at [updateVersionCode]; above 6 it is an update. */
    fun start(updateVersionCode: Long = 6L, updateVersionName: String = "0.2.0"): AuthStandInServer {
        AndroidKeyStoreStandIn.install()
        val server = AuthStandInServer()
        // The sync handler shares the auth server's HTTP server and its tokens, so the tokens
        // issued at sign-in are the ones sync checks.
        SyncStandInServer(server.tokens).attachTo(server.httpServer)
        // The build's own package, by default at the installed version: the launch check finds no update.
        SelfUpdateStandInServer(File("target/resources.ap_"), updateVersionCode, updateVersionName, server.httpServer)
        // Started only after all handlers are attached, so the first request already finds them.
        server.start()
        System.setProperty(AppContainer.SERVER_BASE_URL_PROPERTY, server.baseUrl)
        return server
    }

    fun stop(server: AuthStandInServer) {
        server.stop()
        // Cleared so that a later class in the same JVM does not keep pointing at a stopped
        // server.
        System.clearProperty(AppContainer.SERVER_BASE_URL_PROPERTY)
    }
}
