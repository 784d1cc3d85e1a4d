package app.velvitix.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.velvitix.R
import app.velvitix.feature.backup.ui.LOCKED_STATE_BACKUP_EXPORT_TAG
import app.velvitix.feature.clients.domain.ClientInput
import app.velvitix.stubs.auth.AuthStandInServer
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The account jobs from the start: MainActivity on a fresh install, against the auth stand-in
 * (native graphics: see [AppDriver]).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountJobsFromStartTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app = AppDriver(composeRule, server)

    @Before
    fun launch() = app.launch()

    @After
    fun close() = app.close()

    /**
     * Reaches the account screen from Today through settings, so it only works while Today is
     * showing.
     */
    private fun openAccount() {
        app.click("today-settings")
        app.click("settings-account-card")
        app.awaitTag("account-screen")
    }

    /**
     * Confirms the logout dialog and waits for the sign-in submit button, which is the state
     * signIn expects.
     */
    private fun signOut() {
        openAccount()
        app.click("account-logout-button")
        app.click("account-logout-confirm")
        app.awaitTag("account-sign-in-submit")
    }

    /**
     * Only the password is entered: the test relies on the sign-in form already holding the
     * account's address.
     */
    private fun signIn(password: String) {
        app.type("account-password-field", password)
        app.click("account-sign-in-submit")
    }

    /**
     * Writes through the persistence layer, bypassing the UI, and blocks until the create returns.
     */
    private fun createClient() = runBlocking {
        app.application.appContainer.persistence.clientMutations.create(ClientInput(CLIENT_NAME))
    }

    /** Saves a backup through the system picker that [tag]'s button opens; the file holds the client. */
    private fun exportThroughThePicker(tag: String) {
        // Collects whatever the app writes to the chosen document, so the check reads the file's
        // contents from memory.
        val saved = ByteArrayOutputStream()
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/$tag.json")
        // Routes the app's writes to uri into saved; the tag in the path keeps each button's file
        // name distinct.
        shadowOf(app.application.contentResolver).registerOutputStream(uri, saved)
        app.click(tag)
        app.answerPicker(Intent.ACTION_CREATE_DOCUMENT, uri)
        // Polls until the saved bytes, read as UTF-8, contain the client name, which shows that
        // the backup carries the client created earlier.
        app.awaitThat { saved.toString(Charsets.UTF_8).contains(CLIENT_NAME) }
    }

    @Test
    fun startLandsOnTheSignedOutScreen() {
        app.awaitTag("account-access-locked")
        app.awaitTag("account-email-field")
    }

    @Test
    fun registeredUserReachesOnboardingThenToday() {
        app.registerToToday("register@example.org")
    }

    @Test
    fun signOutThenSignInWithEmailAndPassword() {
        app.registerToToday("signin@example.org")
        createClient()
        // The client is created while signed in, so the locked-state export below has data to
        // show.
        signOut()
        // Signed out, the data can still be saved to a file.
        exportThroughThePicker(LOCKED_STATE_BACKUP_EXPORT_TAG)
        signIn(AppDriver.PASSWORD)
        app.awaitTag("today-screen")
    }

    @Test
    fun forgottenPasswordRequestIsSent() {
        app.registerToToday("forgot@example.org")
        signOut()
        app.click("account-forgot-password")
        app.type("account-recovery-email-field", "forgot@example.org")
        app.click("account-recovery-submit")
        app.awaitText(R.string.account_recovery_success_title)
    }

    @Test
    fun changedPasswordSignsIn() {
        app.registerToToday("change@example.org")
        openAccount()
        app.click("account-change-password-link")
        app.type("account-change-password-current-field", AppDriver.PASSWORD)
        app.type("account-change-password-new-field", NEW_PASSWORD)
        app.type("account-change-password-confirmation-field", NEW_PASSWORD)
        app.click("account-change-password-submit")
        // A changed password leaves the form for the account screen.
        app.click("account-logout-button")
        app.click("account-logout-confirm")
        // The new password, not AppDriver.PASSWORD, has to reach Today, which shows that the
        // change took effect on the server.
        signIn(NEW_PASSWORD)
        app.awaitTag("today-screen")
    }

    @Test
    fun deletedAccountLeavesTheAppSignedOut() {
        app.registerToToday("delete@example.org")
        openAccount()
        app.click("account-deletion-link")
        app.click("account-deletion-continue")
        // Created after the deletion flow has started but before the export, so the exported file
        // must contain it.
        createClient()
        exportThroughThePicker("account-deletion-export-button")
        app.awaitTag("account-deletion-export-completed")
        app.click("account-deletion-continue")
        app.type("account-deletion-password", AppDriver.PASSWORD)
        app.click("account-deletion-submit")
        // Past the deletion recovery gate, the account gate asks for an address again.
        app.awaitTag("account-email-field")
        // Entering the deleted address again leads to the registration start rather than a
        // password step, so the server no longer has the account.
        app.type("account-email-field", "delete@example.org")
        app.click("account-email-continue")
        app.awaitTag("account-registration-start-submit")
    }

    companion object {
        /**
         * Cyrillic, so the UTF-8 check on the exported file also covers non-ASCII text.
         */
        private const val CLIENT_NAME = "Анна Смирнова"
        private const val NEW_PASSWORD = "Velvet-Studio-2025"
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
