package app.velvitix.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.velvitix.R
import app.velvitix.app.environment.SyncTriggerPlatformBindings
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.Client
import app.velvitix.core.sync.SyncDevice
import app.velvitix.core.sync.execution.SyncForegroundResult
import app.velvitix.stubs.auth.AuthStandInServer
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The sync jobs from the start: the real app (MainActivity on a fresh install) is one device of an
 * account; the other device is a [SyncDevice] writing to the same account through the sync stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SyncJobsFromStartTest {
    /**
     * The rule is empty: the activity comes from the driver's launch, and the rule only supplies
     * semantics queries and waiting.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app = AppDriver(composeRule, server)
    /**
     * SupervisorJob keeps one failed child from cancelling the other device's remaining work; the
     * scope is cancelled in close.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val other = SyncDevice(ApplicationProvider.getApplicationContext(), server, scope, "other")

    @Before
    fun launch() {
        // Rebinding happens before launch, so the app starts with its sync triggers already in
        // place.
        bindSyncTriggersOfThisApplication()
        app.launch()
    }

    /**
     * The app binds its sync triggers once per process (a static flag), and Robolectric keeps statics across the
     * tests that share a sandbox while it makes a new application for each: an application that was not bound
     * (no network callback of its own) gets the binding its start makes on a device.
     */
    private fun bindSyncTriggersOfThisApplication() {
        val application = app.application
        val connectivity = application.getSystemService(ConnectivityManager::class.java)
        // Returns early when this application already registered a network callback, meaning the
        // static flag and this application agree.
        if (shadowOf(connectivity).networkCallbacks.isNotEmpty()) return
        // Resets the private static flag by reflection so that bind runs again for this
        // application; if the field is renamed, getDeclaredField throws and every test fails in
        // setup.
        val bound = SyncTriggerPlatformBindings::class.java.getDeclaredField("bound")
        bound.isAccessible = true
        (bound.get(SyncTriggerPlatformBindings) as AtomicBoolean).set(false)
        SyncTriggerPlatformBindings.bind(application, application.appContainer, application.applicationScope)
    }

    @After
    fun close() {
        // Teardown order: the app is closed first, then the scope is cancelled to stop the other
        // device's coroutines, then the other device itself is closed.
        app.close()
        scope.cancel()
        other.close()
    }

    /** An empty device adopts the account's data when it signs in. */
    @Test
    fun signingInOnAnEmptyDeviceAdoptsTheAccountsData() {
        // The account gets data before the app signs in, while the app's install is still empty.
        otherRegisters("adopt@example.org")
        otherWrites { insertClient(client("Борис")) }
        signInFromEmail("adopt@example.org")
        openClients()
        app.awaitText("Борис")
    }

    /** The device's data goes to an empty account; the settings card and the account screen show the status. */
    @Test
    fun deviceDataIsUploadedToAnEmptyAccount() {
        // The device ends up with a local client and no account, because the account it was
        // created under is deleted.
        app.registerToToday("upload-a@example.org")
        createClient("Анна")
        deleteAccount()
        // The device keeps Анна and signs up to an account that has nothing: it asks to send the device's data.
        registerFromEmail("upload-b@example.org")
        app.click("today-settings")
        // The card's text must contain the needs-data-source status, matched as a substring of the
        // whole card.
        app.await(
            hasTestTag("settings-account-card") and
                hasText(app.application.getString(R.string.sync_status_needs_data_source), substring = true),
        )
        app.click("settings-account-card")
        app.awaitTag("account-sync-status-error")
        // The choice link opens the data-source flow, where the device's data is sent up as the
        // initial upload.
        app.click("account-sync-authority-choice-link")
        app.click(hasText(app.application.getString(R.string.sync_source_continue_initial_upload_action)))
        app.awaitText(R.string.sync_source_done_message)
        app.click(hasText(app.application.getString(R.string.sync_source_close_action)))
        // Bound now: the status shows the last success and nothing to act on.
        app.awaitTag("account-sync-status-last-success")
        // A last-success text that is not the "never" string shows that at least one sync has
        // completed.
        app.await(
            hasTestTag("account-sync-status-last-success") and
                hasText(app.application.getString(R.string.sync_account_last_success_never)).not(),
        )
        app.awaitGone(hasTestTag("account-sync-status-error"))

        // Another device signing in to that account adopts what was sent.
        runBlocking {
            // The other device logs in only after the upload, so whatever it adopts can only have
            // come from the server.
            other.logIn("upload-b@example.org", AppDriver.PASSWORD)
            other.signedIn()
        }
        // Reads the other device's own database, not the app's.
        assertEquals(listOf("Анна"), clientNames())
    }

    /** Both sides have data, so the user is asked; the server's is kept once the device's is saved. */
    @Test
    fun choosingTheServersDataBacksUpTheDevicesDataFirst() {
        // The account gets a client from the other device; the app then makes its own client under
        // a separate account and deletes that account, so both sides hold data when the app signs
        // in.
        otherRegisters("choice-b@example.org")
        otherWrites { insertClient(client("Борис")) }
        app.registerToToday("choice-a@example.org")
        createClient("Анна")
        deleteAccount()
        // Both the device and the account have data: the master chooses.
        signInFromEmail("choice-b@example.org")
        openAccount()
        app.click("account-sync-authority-choice-link")
        app.click(hasText(app.application.getString(R.string.sync_source_use_server_title)))
        app.click(hasText(app.application.getString(R.string.sync_source_save_local_backup)))
        // Must follow the save-backup click: it polls for the for-result request that click
        // starts, and it returns the stream the backup is written into.
        val backup = answerDocumentPicker()
        app.click(hasText(app.application.getString(R.string.sync_source_replace_local_action)))
        app.awaitText(R.string.sync_source_confirm_replace_local_title)
        // The same action text appears both on the screen and in the confirmation dialog; the
        // dialog ancestor picks the dialog's button.
        app.click(hasText(app.application.getString(R.string.sync_source_replace_local_action)) and hasAnyAncestor(isDialog()))
        app.awaitText(R.string.sync_source_done_message)
        // The backup, decoded as UTF-8, holds the local client's name, so the device's data was
        // saved before it was replaced.
        assertTrue(backup.toString(Charsets.UTF_8).contains("Анна"))

        app.click(hasText(app.application.getString(R.string.sync_source_close_action)))
        openClients()
        app.awaitText("Борис")
        // After the replace, only the server's client is left in the list.
        app.awaitGone(hasText("Анна"))
    }

    /** A change made through the UI is pushed after the debounce, with no sync asked for. */
    @Test
    fun aChangeMadeInTheAppIsPushedByItself() {
        app.registerToToday("push@example.org")
        runBlocking {
            other.logIn("push@example.org", AppDriver.PASSWORD)
            other.signedIn()
        }
        createClient("Анна")
        // No sync is asked for: the change goes out once the debounce has passed.
        awaitOther { "Анна" in clientNames() }
    }

    /** A change made on the other device arrives with "sync now". */
    @Test
    fun aChangeMadeOnAnotherDeviceIsPulled() {
        app.registerToToday("pull@example.org")
        runBlocking {
            other.logIn("pull@example.org", AppDriver.PASSWORD)
            other.signedIn()
        }
        otherWrites { insertClient(client("Вера")) }
        openAccount()
        // An explicit sync is what brings the other device's write into the app.
        app.click("account-sync-now-button")
        openClients()
        app.awaitText("Вера")
    }

    /** A concurrent edit shows in the conflict inbox and is resolved there. */
    @Test
    fun aConcurrentEditIsReviewedAndResolved() {
        app.registerToToday("conflict@example.org")
        runBlocking {
            other.logIn("conflict@example.org", AppDriver.PASSWORD)
            other.signedIn()
        }
        // One shared id makes both devices' edits touch the same client row.
        val id = UUID.randomUUID()
        otherWrites { insertClient(client("Анна", id)) }
        openAccount()
        app.click("account-sync-now-button")
        openClients()
        app.click(hasText("Анна"))
        app.click("client-detail-actions")
        app.click(hasText(app.application.getString(R.string.client_detail_edit_action)))
        app.awaitTag("client-editor-name")
        // Text replacement clears the existing name rather than appending to it.
        composeRule.onNodeWithTag("client-editor-name").performTextReplacement("Анна Иванова")
        app.click("client-editor-save")
        // The other device saves its own edit first; the app's push meets it on the server, which keeps the saved one.
        otherWrites { updateClient(id) { it.copy(name = "Анна Петрова", updatedAt = now) } }
        // The app ends up showing the other device's name, so the server kept that version.
        app.awaitText("Анна Петрова")

        openAccount()
        // The conflicts link shows a count of one.
        app.await(hasTestTag("account-sync-conflicts-link") and hasText("1"))
        app.click("account-sync-conflicts-link")
        // When the conflict was detected shows in the screen's language, whatever the JVM's default is.
        val jvmLocale = Locale.getDefault()
        // Sets the JVM default to a locale that need not match the screen's, so the month check
        // below only passes if the screen formats the date with its own locale.
        Locale.setDefault(Locale.forLanguageTag("ru-RU"))
        try {
            app.click(hasText("Анна Петрова"))
            app.awaitText("Анна Иванова")
            // A var because the onActivity lambda assigns it; it starts with the JVM locale.
            var screenLocale = jvmLocale
            app.scenario.onActivity { screenLocale = it.resources.configuration.locales[0] }
            val month = LocalDate.now().month.getDisplayName(TextStyle.SHORT, screenLocale)
            app.await(hasText(month, substring = true) and hasAnySibling(hasText(app.application.getString(R.string.sync_conflict_detail_detected_label))))
        } finally {
            // Restores the JVM default so that later tests in the same process are unaffected.
            Locale.setDefault(jvmLocale)
        }
        val keep = hasText(app.application.getString(R.string.sync_conflict_keep_winning_action))
        // Scrolls the single scrollable node until the keep action is composed and visible before
        // clicking it.
        composeRule.onNode(hasScrollAction()).performScrollToNode(keep)
        app.click(keep)
        app.click(hasText(app.application.getString(R.string.sync_conflict_confirm_keep_action)))
        app.awaitText(R.string.sync_conflicts_empty_title)
        app.click(hasContentDescription(app.application.getString(R.string.navigation_back_action)))
        app.awaitTag("account-screen")
        // The count no longer reads one once the conflict has been resolved.
        app.await(hasTestTag("account-sync-conflicts-link") and hasText("1").not())
    }

    /**
     * Registration and sign-in run as one blocking call on the other device.
     */
    private fun otherRegisters(email: String) = runBlocking {
        other.register(email, AppDriver.PASSWORD, server)
        other.signedIn()
    }

    /** A change on the other device, sent to the server at once. */
    private fun otherWrites(block: suspend VelvitixWriteScope.() -> Unit) = runBlocking {
        other.write(block)
        // The assertion fails the test at the write itself, instead of leaving a later UI wait to
        // time out.
        assertTrue(other.sync() is SyncForegroundResult.Succeeded)
    }

    /**
     * Polls through the driver's awaitThat; each round runs one blocking sync of the other device
     * and then evaluates the condition.
     */
    private fun awaitOther(condition: () -> Boolean) = app.awaitThat {
        runBlocking { other.sync() }
        condition()
    }

    /** Answers the system document picker the screen opened with a document, and returns what gets written to it. */
    private fun answerDocumentPicker(): ByteArrayOutputStream {
        // A made-up content URI; registering an output stream for it on the shadow resolver sends
        // whatever the app writes there into memory.
        val document = Uri.parse("content://app.velvitix.test.documents/backup.json")
        val written = ByteArrayOutputStream()
        shadowOf(app.application.contentResolver).registerOutputStream(document, written)
        var request: Intent? = null
        // Polls until the activity has started a for-result intent; peek reads the request without
        // consuming it.
        app.awaitThat {
            app.scenario.onActivity { request = shadowOf(it).peekNextStartedActivityForResult()?.intent }
            request != null
        }
        // Answers that request with RESULT_OK and the document URI as its data, as a document
        // picker would.
        app.scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(document)) }
        return written
    }

    /**
     * An extension on the write scope, so createdAt is the write's own now; the !! fails the test
     * if createOrNull rejects the name.
     */
    private fun VelvitixWriteScope.client(name: String, id: UUID = UUID.randomUUID()): Client =
        Client.createOrNull(id = id, name = name, createdAt = now)!!

    /**
     * first() takes the flow's current list once, without waiting for later changes.
     */
    private fun clientNames(): List<String> = runBlocking { other.database.clientDao().observeAll().first().map { it.name } }

    /** The clients tab, going back from a settings page where needed. */
    private fun openClients() {
        // Backs out to where the root tab exists, selects it, then backs out again in case the tab
        // restored a nested page.
        backTo("root-tab-clients")
        app.click("root-tab-clients")
        backTo("clients-screen")
    }

    private fun backTo(tag: String) {
        while (composeRule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty()) {
            app.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Advances the paused main looper by 500 ms after each press so the navigation settles
            // before the tag is checked again.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        }
    }

    private fun createClient(name: String) {
        openClients()
        app.click("clients-create-action")
        app.type("client-editor-name", name)
        app.click("client-editor-save")
        app.awaitText(name)
    }

    private fun openAccount() {
        // Goes through Today and Settings to the account screen, reusing the same back-until-tag
        // steps as openClients.
        backTo("root-tab-today")
        app.click("root-tab-today")
        backTo("today-screen")
        app.click("today-settings")
        app.click("settings-account-card")
        app.awaitTag("account-screen")
    }

    /** Account deletion: the account goes, the device's data stays. */
    private fun deleteAccount() {
        // Skips the data export and confirms with the shared password; it ends on the email step,
        // which is where signInFromEmail and registerFromEmail begin.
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

    /** Sign-in on a fresh install; a new device of the account skips onboarding. */
    private fun signInFromEmail(email: String) {
        app.awaitTag("account-email-field")
        composeRule.onNodeWithTag("account-email-field").performTextReplacement(email)
        app.click("account-email-continue")
        app.type("account-password-field", AppDriver.PASSWORD)
        app.click("account-sign-in-submit")
        // A device new to the account may land on either Today or onboarding; onboarding is
        // skipped whenever it appears.
        app.await(hasTestTag("today-screen") or hasTestTag("onboarding-screen"))
        if (composeRule.onAllNodes(hasTestTag("onboarding-screen")).fetchSemanticsNodes().isNotEmpty()) {
            app.click("onboarding-skip")
            app.awaitTag("today-screen")
        }
    }

    /** Registration from the email step, for an install that has been through onboarding already. */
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

