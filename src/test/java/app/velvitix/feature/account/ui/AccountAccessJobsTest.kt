/*
 * Drives the account screens' state holders against the auth server the way a user would, and
 * checks both what the screen shows and what it refuses to send. The init block builds a file
 * vault in a fresh temporary directory, a session manager on that vault and the server's URL, and
 * one access holder. All work runs in a shared IO scope that is cancelled in tearDown. Each step
 * calls a holder method and then waits on its state flow until the expected screen appears with no
 * work in progress.
 */
package app.velvitix.feature.account.ui

import androidx.room.Room
import app.velvitix.core.auth.session.AuthDeviceMetadata
import app.velvitix.core.auth.session.AuthSessionManager
import app.velvitix.core.auth.session.FileAuthCredentialVault
import app.velvitix.core.auth.session.FileAuthInstallationSentinel
import app.velvitix.core.auth.session.KeystoreAuthSessionCipher
import app.velvitix.core.auth.transport.OkHttpAuthTransport
import app.velvitix.stubs.auth.AndroidKeyStoreStandIn
import app.velvitix.stubs.auth.AuthStandInServer
import java.io.File
import java.nio.file.Files
import java.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account rules under the jobs (run from MainActivity in app/AccountJobsFromStartTest), against the auth stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountAccessJobsTest {
    /**
     * Started as soon as the test instance is created, so the session manager built in init can
     * take its base URL.
     */
    private val server = AuthStandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A new directory for each test instance; it holds the session store and installation files
     * and is deleted in tearDown.
     */
    private val directory: File = Files.createTempDirectory("account").toFile()
    private val sessionManager: AuthSessionManager
    private val access: AccountAccessStateHolder

    init {
        // Installed before the keystore cipher is created.
        AndroidKeyStoreStandIn.install()
        val vault = FileAuthCredentialVault(
            File(directory, "session-store.v1"),
            KeystoreAuthSessionCipher(),
            FileAuthInstallationSentinel(File(directory, "installation-prepared.v1")),
            Dispatchers.IO,
        )
        sessionManager = AuthSessionManager(OkHttpAuthTransport(server.baseUrl), vault, scope, Clock.systemUTC())
        access = AccountAccessStateHolder(sessionManager, AuthDeviceMetadata("Robolectric", "0.2.0"), scope)
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.stop()
        directory.deleteRecursively()
    }

    /**
     * Blocks the test thread for up to 10 seconds; on timeout the error shows the last value.
     */
    private fun <T> StateFlow<T>.await(condition: (T) -> Boolean): T =
        runBlocking { withTimeoutOrNull(10_000) { first(condition) } } ?: throw AssertionError("still $value")

    /** Waits until the access surface shows [screen] and accepts input again, as a user would. */
    private fun awaitScreen(screen: AccountScreen) = access.accessState.await { it.screen == screen && !it.isWorking }

    private fun register() {
        access.load()
        awaitScreen(AccountScreen.EmailEntry)
        // The input is padded and mixed-case, yet the next screen carries the trimmed lowercase
        // address, so the holder normalizes it before use.
        access.onEmailChanged(" Master@Example.org ")
        access.continueWithEmail()
        awaitScreen(AccountScreen.RegistrationStart(EMAIL))
        access.startRegistration()
        awaitScreen(AccountScreen.RegistrationCode(EMAIL))
        // The code is read back from the codes the server recorded as sent to this address.
        access.onRegistrationCodeChanged(server.sentCodes.getValue(EMAIL))
        access.confirmRegistrationCode()
        awaitScreen(AccountScreen.PasswordSetup(EMAIL))
        access.onNewPasswordChanged(PASSWORD)
        access.onNewPasswordConfirmationChanged(PASSWORD)
        access.completeRegistration()
        // Registration ends signed in, which the password-change test relies on.
        access.accessState.await { it.screen is AccountScreen.Authenticated }
    }

    @Test
    fun blankEmailAndWeakPasswordAreNotSent() {
        access.load()
        awaitScreen(AccountScreen.EmailEntry)
        // Whitespace-only input starts no work: right after the call, without waiting, the holder
        // is idle and still on email entry.
        access.onEmailChanged("   ")
        access.continueWithEmail()
        assertFalse(access.accessState.value.isWorking)
        assertEquals(AccountScreen.EmailEntry, access.accessState.value.screen)

        access.onEmailChanged(EMAIL)
        access.continueWithEmail()
        awaitScreen(AccountScreen.RegistrationStart(EMAIL))
        access.startRegistration()
        awaitScreen(AccountScreen.RegistrationCode(EMAIL))
        access.onRegistrationCodeChanged(server.sentCodes.getValue(EMAIL))
        access.confirmRegistrationCode()
        awaitScreen(AccountScreen.PasswordSetup(EMAIL))
        // A password of only lowercase letters and digits; completion stays disabled, and calling
        // it anyway leaves the password screen in place.
        access.onNewPasswordChanged("velvetsalon1")
        access.onNewPasswordConfirmationChanged("velvetsalon1")
        assertFalse(access.accessState.value.canCompleteRegistration)
        access.completeRegistration()
        assertEquals(AccountScreen.PasswordSetup(EMAIL), access.accessState.value.screen)
    }

    @Test
    fun changedPasswordSignsInAfterSignOut() {
        register()
        // Built after registration, so load finds a signed-in session and fills in the account's
        // email.
        val change = AccountPasswordChangeStateHolder(sessionManager, scope)
        change.load()
        change.passwordChangeState.await { it.email == EMAIL }

        change.onCurrentPasswordChanged(PASSWORD)
        change.onNewPasswordChanged(NEW_PASSWORD)
        change.onNewPasswordConfirmationChanged(NEW_PASSWORD)
        change.changePassword()
        change.passwordChangeState.await { it.success != null }

        // After sign-out the old password must fail with InvalidCredentials, and only the new one
        // signs back in.
        access.confirmLogout()
        access.accessState.await { it.screen is AccountScreen.SignIn && !it.isWorking }
        access.onEmailChanged(EMAIL)
        access.onPasswordChanged(PASSWORD)
        access.signIn()
        access.accessState.await { it.feedback?.message == AccountUiMessage.InvalidCredentials && !it.isWorking }
        access.onPasswordChanged(NEW_PASSWORD)
        access.signIn()
        access.accessState.await { it.screen is AccountScreen.Authenticated }
    }

    private companion object {
        const val EMAIL = "master@example.org"
        const val PASSWORD = "Velvet-Salon-2024"
        const val NEW_PASSWORD = "Velvet-Studio-2025"
    }
}
