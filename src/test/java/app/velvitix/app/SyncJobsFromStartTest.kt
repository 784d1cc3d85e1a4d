package app.velvitix.app

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import app.velvitix.R
import app.velvitix.core.domain.model.Client
import app.velvitix.core.sync.SyncDevice
import app.velvitix.core.sync.execution.SyncForegroundResult
import app.velvitix.stubs.auth.AuthStandInServer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The sync jobs Y1-Y7 from the start: the real app (MainActivity on a fresh install) is one device of an
 * account; the other device is a [SyncDevice] writing to the same account through the sync stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SyncJobsFromStartTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app = AppDriver(composeRule, server)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val other = SyncDevice(ApplicationProvider.getApplicationContext(), server, scope, "other")

    @Before
    fun launch() = app.launch()

    @After
    fun close() {
        if (DEBUG) runCatching {
            val roots = composeRule.onAllNodes(androidx.compose.ui.test.isRoot())
            repeat(roots.fetchSemanticsNodes().size) { println(roots[it].printToString()) }
        }.onFailure { it.printStackTrace() }
        app.close()
        scope.cancel()
        other.close()
    }

    @Test
    fun deviceDataIsUploadedToAnEmptyAccount() {
        app.registerToToday("upload-a@example.org")
        createClient("Анна")
        deleteAccount()
        // The device keeps Анна and signs up to an account that has nothing: it asks to send the device's data.
        registerFromEmail("upload-b@example.org")
        openAccount()
        app.awaitTag("account-sync-status-error")
        app.click("account-sync-authority-choice-link")
        app.click(hasText(app.application.getString(R.string.sync_source_continue_initial_upload_action)))
        app.awaitText(R.string.sync_source_done_message)

        // Another device signing in to that account adopts what was sent.
        runBlocking {
            other.logIn("upload-b@example.org", AppDriver.PASSWORD)
            other.signedIn()
        }
        assertEquals(listOf("Анна"), clientNames())
    }

    private fun clientNames(): List<String> = runBlocking { other.database.clientDao().observeAll().first().map { it.name } }

    private fun createClient(name: String) {
        app.click("root-tab-clients")
        app.click("clients-create-action")
        app.type("client-editor-name", name)
        app.click("client-editor-save")
        app.awaitText(name)
    }

    private fun openAccount() {
        app.click("root-tab-today")
        app.click("today-settings")
        app.click("settings-account-card")
        app.awaitTag("account-screen")
    }

    private fun signOut() {
        openAccount()
        app.click("account-logout-button")
        app.click("account-logout-confirm")
        app.awaitTag("account-sign-in-submit")
    }

    /** A6's path: the account goes, the device's data stays. */
    private fun deleteAccount() {
        openAccount()
        app.click("account-deletion-link")
        app.click("account-deletion-continue")
        app.awaitTag("account-deletion-export-button")
        app.click("account-deletion-skip-export-button")
        app.click("account-deletion-skip-confirm")
        app.type("account-deletion-password", AppDriver.PASSWORD)
        app.click("account-deletion-submit")
        app.awaitTag("account-email-field")
    }

    private fun signIn(email: String) {
        composeRule.onNodeWithTag("account-email-field").performTextReplacement(email)
        app.type("account-password-field", AppDriver.PASSWORD)
        app.click("account-sign-in-submit")
        app.awaitTag("today-screen")
    }

    /** A2's path from the email step, for an install that has been through onboarding already. */
    private fun registerFromEmail(email: String) {
        composeRule.onNodeWithTag("account-email-field").performTextReplacement(email)
        app.click("account-email-continue")
        app.click("account-registration-start-submit")
        app.awaitTag("account-registration-code-field")
        app.type("account-registration-code-field", server.sentCodes.getValue(email))
        app.click("account-registration-code-submit")
        app.type("account-new-password-field", AppDriver.PASSWORD)
        app.type("account-new-password-confirmation-field", AppDriver.PASSWORD)
        app.click("account-registration-complete-submit")
        app.awaitTag("today-screen")
    }

    companion object {
        private lateinit var server: AuthStandInServer

        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            server = AppStandIns.start()
        }

        @AfterClass
        @JvmStatic
        fun stopStandIns() = AppStandIns.stop(server)
    }
}

private const val DEBUG = true
