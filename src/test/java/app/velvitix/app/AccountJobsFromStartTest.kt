package app.velvitix.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.velvitix.R
import app.velvitix.core.preferences.velvitixSettingsDataStore
import app.velvitix.feature.backup.ui.LOCKED_STATE_BACKUP_EXPORT_TAG
import app.velvitix.stubs.auth.AuthStandInServer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The account jobs A1-A6 from the start: MainActivity on a fresh install, against the auth stand-in. Native
 * graphics as in the start; it also gives these runs of the whole app their own Robolectric sandbox, so the
 * app's process-wide state (settings store, sync trigger binding) is not shared with other tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountJobsFromStartTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun launch() {
        // Robolectric keeps one settings store per JVM, written by earlier tests: a fresh install has none.
        runBlocking { ApplicationProvider.getApplicationContext<Context>().velvitixSettingsDataStore.edit { it.clear() } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() = scenario.close()

    /** Waits until a node matching [condition] is shown; the main clock moves on meanwhile, as a user's would. */
    private fun await(condition: SemanticsMatcher) =
        composeRule.waitUntil(20_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            composeRule.onAllNodes(condition).fetchSemanticsNodes().isNotEmpty()
        }

    private fun awaitTag(tag: String) = await(hasTestTag(tag))

    private fun awaitText(text: Int) =
        await(hasText(ApplicationProvider.getApplicationContext<Context>().getString(text)))

    /** Clicks the node once it is enabled, wherever the screen has scrolled. */
    private fun click(tag: String) {
        await(hasTestTag(tag) and isEnabled())
        composeRule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun type(tag: String, text: String) {
        await(hasTestTag(tag) and isEnabled())
        composeRule.onNodeWithTag(tag).performTextInput(text)
    }

    /** A2's path: email, the emailed code, a password; then onboarding, skipped, leads to Today. */
    private fun register(email: String) {
        type("account-email-field", email)
        click("account-email-continue")
        click("account-registration-start-submit")
        awaitTag("account-registration-code-field")
        type("account-registration-code-field", server.sentCodes.getValue(email))
        click("account-registration-code-submit")
        type("account-new-password-field", PASSWORD)
        type("account-new-password-confirmation-field", PASSWORD)
        click("account-registration-complete-submit")
        awaitTag("onboarding-screen")
        click("onboarding-skip")
        awaitTag("today-screen")
    }

    private fun openAccount() {
        click("today-settings")
        click("settings-account-card")
        awaitTag("account-screen")
    }

    private fun signOut() {
        openAccount()
        click("account-logout-button")
        click("account-logout-confirm")
        awaitTag("account-sign-in-submit")
    }

    private fun signIn(password: String) {
        type("account-password-field", password)
        click("account-sign-in-submit")
    }

    @Test
    fun startLandsOnTheSignedOutScreen() {
        awaitTag("account-access-locked")
        awaitTag("account-email-field")
    }

    @Test
    fun registeredUserReachesOnboardingThenToday() {
        register("register@example.org")
    }

    @Test
    fun signOutThenSignInWithEmailAndPassword() {
        register("signin@example.org")
        signOut()
        awaitTag(LOCKED_STATE_BACKUP_EXPORT_TAG)
        signIn(PASSWORD)
        awaitTag("today-screen")
    }

    @Test
    fun forgottenPasswordRequestIsSent() {
        register("forgot@example.org")
        signOut()
        click("account-forgot-password")
        type("account-recovery-email-field", "forgot@example.org")
        click("account-recovery-submit")
        awaitText(R.string.account_recovery_success_title)
    }

    @Test
    fun changedPasswordSignsIn() {
        register("change@example.org")
        openAccount()
        click("account-change-password-link")
        type("account-change-password-current-field", PASSWORD)
        type("account-change-password-new-field", NEW_PASSWORD)
        type("account-change-password-confirmation-field", NEW_PASSWORD)
        click("account-change-password-submit")
        // A changed password leaves the form for the account screen.
        click("account-logout-button")
        click("account-logout-confirm")
        signIn(NEW_PASSWORD)
        awaitTag("today-screen")
    }

    @Test
    fun deletedAccountLeavesTheAppSignedOut() {
        register("delete@example.org")
        openAccount()
        click("account-deletion-link")
        click("account-deletion-continue")
        awaitTag("account-deletion-export-button")
        click("account-deletion-skip-export-button")
        click("account-deletion-skip-confirm")
        type("account-deletion-password", PASSWORD)
        click("account-deletion-submit")
        // Past the deletion recovery gate, the account gate asks for an address again.
        awaitTag("account-email-field")
        type("account-email-field", "delete@example.org")
        click("account-email-continue")
        awaitTag("account-registration-start-submit")
    }

    companion object {
        private const val PASSWORD = "Velvet-Salon-2024"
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
