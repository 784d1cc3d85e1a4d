/*
 * Drives AuthSessionManager over OkHttpAuthTransport against a running AuthStandInServer. The
 * server's token registry reads a clock the test can move forward, while the manager runs on the
 * real UTC clock. Each test registers an account through the four registration calls, then moves
 * the server clock forward so its tokens go stale, and then calls changePassword, which needs an
 * authenticated request. The session is kept by a FileAuthCredentialVault in a fresh temporary
 * directory and encrypted with KeystoreAuthSessionCipher, which is built only after
 * AndroidKeyStoreStandIn.install() has run.
 */
package app.velvitix.core.auth.session

import app.velvitix.core.auth.transport.OkHttpAuthTransport
import app.velvitix.stubs.auth.AndroidKeyStoreStandIn
import app.velvitix.stubs.auth.AuthStandInServer
import app.velvitix.stubs.auth.StandInTokenRegistry
import java.io.File
import java.nio.file.Files
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Session rules against the auth stand-in: refresh after a 401, and a failed refresh back to sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthSessionManagerTest {
    /** The server's clock; moving it on expires the tokens it issued. */
    private class ServerClock : Clock() {
        /**
         * Starts at the real current time and is only ever moved forward; withZone returns this
         * same clock, so the zone stays UTC.
         */
        var now: Instant = Instant.now()
        override fun instant(): Instant = now
        override fun getZone() = ZoneOffset.UTC
        override fun withZone(zone: java.time.ZoneId) = this
    }

    private val serverClock = ServerClock()
    private val server = AuthStandInServer(StandInTokenRegistry(serverClock)).start()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope handed to the manager;
     * tearDown cancels the scope after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var directory: File
    private lateinit var manager: AuthSessionManager
    private val device = AuthDeviceMetadata("Robolectric", "0.2.0")

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        directory = Files.createTempDirectory("auth").toFile()
        val vault = FileAuthCredentialVault(
            File(directory, "session-store.v1"),
            KeystoreAuthSessionCipher(),
            FileAuthInstallationSentinel(File(directory, "installation-prepared.v1")),
            Dispatchers.IO,
        )
        // The manager keeps the real clock, so in these tests only the server's view of time moves
        // on.
        manager = AuthSessionManager(OkHttpAuthTransport(server.baseUrl), vault, scope, Clock.systemUTC())
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.stop()
        directory.deleteRecursively()
    }

    /**
     * getValue throws if the server sent no code to the address, which fails the test at the
     * confirmation step.
     */
    private suspend fun register(): AuthSessionView {
        val attempt = manager.beginRegistration(EMAIL)
        manager.submitRegistration(attempt)
        manager.confirmRegistration(attempt, server.sentCodes.getValue(EMAIL))
        return manager.completeRegistration(attempt, PASSWORD, device)
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        val session = register()
        // Sixteen minutes on the server clock is enough for the access token to be rejected while
        // the refresh token is still accepted, and the assertions below depend on that.
        serverClock.now = serverClock.now.plus(Duration.ofMinutes(16))

        manager.changePassword(PASSWORD, NEW_PASSWORD, session.accountId, session.deviceId)

        val state = manager.loadState() as AuthSessionState.Authenticated
        // Generation 2 shows that exactly one refresh replaced the registered session.
        assertEquals(2L, state.session.generation)
        manager.logOut()
        assertEquals(AuthSessionState.SignedOut(canRegister = false), manager.loadState())
        // Logging in with the new password proves that the retried changePassword reached the
        // server.
        assertEquals(session.accountId, manager.logIn(EMAIL, NEW_PASSWORD, device).accountId)
    }

    @Test
    fun rejectedRefreshSendsTheSessionBackToSignIn() = runBlocking {
        val session = register()
        // Thirty-one days on, the server rejects the refresh token as well.
        serverClock.now = serverClock.now.plus(Duration.ofDays(31))

        // assertThrows takes a plain lambda, so the suspend call is wrapped in its own
        // runBlocking.
        val failure = assertThrows(AuthSessionManagerException::class.java) {
            runBlocking { manager.changePassword(PASSWORD, NEW_PASSWORD, session.accountId, session.deviceId) }
        }

        assertEquals(AuthSessionManagerException.Kind.REQUIRES_LOGIN, failure.kind)
        assertEquals(AuthSessionState.RequiresLogin(AuthRequiresLoginReason.SESSIONS_REVOKED), manager.loadState())
    }

    private companion object {
        const val EMAIL = "master@example.org"
        const val PASSWORD = "Velvet-Salon-2024"
        const val NEW_PASSWORD = "Velvet-Studio-2025"
    }
}
