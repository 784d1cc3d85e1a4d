package app.velvitix.feature.account.ui

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.velvitix.core.auth.session.AuthDeviceMetadata
import app.velvitix.core.auth.session.AuthSessionManager
import app.velvitix.core.auth.session.AuthSessionState
import app.velvitix.core.auth.session.FileAuthCredentialVault
import app.velvitix.core.auth.session.FileAuthInstallationSentinel
import app.velvitix.core.auth.session.KeystoreAuthSessionCipher
import app.velvitix.core.auth.transport.OkHttpAuthTransport
import app.velvitix.core.designsystem.VelvitixTheme
import app.velvitix.feature.settings.platform.UnavailableAboutExternalLinkLauncher
import app.velvitix.stubs.auth.AndroidKeyStoreStandIn
import app.velvitix.stubs.auth.AuthStandInServer
import java.io.File
import java.nio.file.Files
import java.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Registration typed into the signed-out screens, against the auth stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountAccessLockedDestinationTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val server = AuthStandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val directory: File = Files.createTempDirectory("account-ui").toFile()

    @After
    fun tearDown() {
        scope.cancel()
        server.stop()
        directory.deleteRecursively()
    }

    private lateinit var presenter: AccountAccessStateHolder

    /** Waits until the node is shown and the surface takes input again, as a user would. */
    private fun awaitTag(tag: String) = composeRule.waitUntil(10_000) {
        !presenter.accessState.value.isWorking &&
            composeRule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the button once it is enabled, as a user would. */
    private fun click(tag: String) {
        composeRule.waitUntil(10_000) { composeRule.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithTag(tag).performScrollTo().performClick()
    }

    @Test
    fun registrationThroughTheSignedOutScreensSignsIn() {
        AndroidKeyStoreStandIn.install()
        val vault = FileAuthCredentialVault(
            File(directory, "session-store.v1"),
            KeystoreAuthSessionCipher(),
            FileAuthInstallationSentinel(File(directory, "installation-prepared.v1")),
            Dispatchers.IO,
        )
        val sessionManager = AuthSessionManager(OkHttpAuthTransport(server.baseUrl), vault, scope, Clock.systemUTC())
        presenter = AccountAccessStateHolder(sessionManager, AuthDeviceMetadata("Robolectric", "0.2.0"), scope)
        composeRule.setContent {
            VelvitixTheme {
                AccountAccessLockedDestination(presenter, UnavailableAboutExternalLinkLauncher)
            }
        }

        awaitTag("account-email-field")
        composeRule.onNodeWithTag("account-email-field").performTextInput(EMAIL)
        click("account-email-continue")
        awaitTag("account-registration-start-submit")
        click("account-registration-start-submit")
        awaitTag("account-registration-code-field")
        composeRule.onNodeWithTag("account-registration-code-field").performTextInput(server.sentCodes.getValue(EMAIL))
        click("account-registration-code-submit")
        awaitTag("account-new-password-field")
        composeRule.onNodeWithTag("account-new-password-field").performTextInput(PASSWORD)
        composeRule.onNodeWithTag("account-new-password-confirmation-field").performTextInput(PASSWORD)
        click("account-registration-complete-submit")

        composeRule.waitUntil(10_000) { presenter.accessState.value.screen is AccountScreen.Authenticated }
        assertTrue(runBlocking { sessionManager.loadState() } is AuthSessionState.Authenticated)
    }

    private companion object {
        const val EMAIL = "master@example.org"
        const val PASSWORD = "Velvet-Salon-2024"
    }
}
