/*
 * Turns a Compose test rule and an ActivityScenario into user-level steps: launching, waiting,
 * clicking, typing, scrolling, answering system pickers and whole registration flows. Every wait
 * goes through awaitThat, which moves Robolectric's main looper forward 100 ms on each poll, so
 * timers and delayed work in the app progress until TIMEOUT_MILLIS runs out. launch must run
 * before any step that touches scenario, and close ends the scenario. The AuthStandInServer is
 * read only for the registration code it recorded for an address.
 */
package app.velvitix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.velvitix.core.preferences.velvitixSettingsDataStore
import app.velvitix.stubs.auth.AuthStandInServer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Drives the whole app from the start, as a user would: MainActivity on a fresh install, against the
 * stand-ins of [AppStandIns]. Tests that use it run with native graphics, which also gives these runs of
 * the whole app their own Robolectric sandbox, so the app's process-wide state (settings store, sync
 * trigger binding) is not shared with other tests.
 */
internal class AppDriver(private val composeRule: ComposeTestRule, private val server: AuthStandInServer) {
    /**
     * Assigned by launch; as a lateinit, reading it earlier throws.
     */
    lateinit var scenario: ActivityScenario<MainActivity>
        private set

    /**
     * Read through ApplicationProvider on every access, so it is the application of the current
     * Robolectric sandbox.
     */
    val application: VelvitixApplication get() = ApplicationProvider.getApplicationContext()

    /** Launches MainActivity on a fresh install (Robolectric keeps one settings store per JVM). */
    fun launch() {
        // Cleared so that nothing an earlier test stored survives; runBlocking waits for the edit
        // to commit before MainActivity reads the store.
        runBlocking { ApplicationProvider.getApplicationContext<Context>().velvitixSettingsDataStore.edit { it.clear() } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun close() = scenario.close()

    /** Waits until a node matching [condition] is shown; the main clock moves on meanwhile, as a user's would. */
    fun await(condition: SemanticsMatcher) = try {
        awaitThat { composeRule.onAllNodes(condition).fetchSemanticsNodes().isNotEmpty() }
    } catch (timeout: ComposeTimeoutException) {
        // On timeout, the error carries the matcher's description and a dump of every root's tree,
        // so a failure shows what was on screen.
        throw AssertionError("not shown: ${condition.description}; the screen:\n${composeRule.onAllNodes(isRoot()).printToString()}", timeout)
    }

    fun awaitTag(tag: String) = await(hasTestTag(tag))

    /** Waits, the main clock moving on as a user's would, until [condition] holds: a node gone, a row stored. */
    fun awaitThat(condition: () -> Boolean) = composeRule.waitUntil(TIMEOUT_MILLIS) {
        // Each poll moves the main looper's clock forward 100 ms and runs whatever falls due, so
        // delayed posts in the app fire while the test thread is polling.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        condition()
    }

    fun awaitGone(condition: SemanticsMatcher) = awaitThat { composeRule.onAllNodes(condition).fetchSemanticsNodes().isEmpty() }

    fun awaitText(text: String) = await(hasText(text, substring = true))

    fun awaitText(text: Int) = awaitText(application.getString(text))

    /** Clicks the node once it is enabled, wherever the screen has scrolled. */
    fun click(tag: String) = click(hasTestTag(tag))

    fun click(condition: SemanticsMatcher) {
        // The enabled check is part of the wait, so a button that is disabled while a request runs
        // is clicked only once it enables; the click is a semantics action, not an injected touch.
        await(condition and isEnabled())
        composeRule.onNode(condition and isEnabled()).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Scrolls the lazy list [list] until the node tagged [tag] is composed (rows below the fold are not) and enabled. */
    fun scrollTo(list: String, tag: String) {
        awaitTag(list)
        awaitThat {
            // performScrollToNode throws while the target cannot be reached, so runCatching turns
            // the failure into another poll; the node must also be enabled before the wait ends.
            runCatching { composeRule.onNodeWithTag(list).performScrollToNode(hasTestTag(tag)) }.isSuccess &&
                composeRule.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun type(tag: String, text: String) {
        await(hasTestTag(tag) and isEnabled())
        // performTextInput inserts into the field's current content rather than replacing it, so
        // each field is expected to start empty.
        composeRule.onNodeWithTag(tag).performTextInput(text)
    }

    /** Answers the system document picker ([action]) that the screen starts with [uri]. */
    fun answerPicker(action: String, uri: Uri) {
        // Drains the queue of activities started for a result until an intent with the wanted
        // action turns up; intents with other actions are consumed and dropped, and an empty queue
        // gives null, so the wait polls again.
        val request = awaitStarted { activity ->
            generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }.firstOrNull { it.action == action }
        }
        // Delivers RESULT_OK with uri as the result's data, matched to the very intent the app
        // started, so the app's result callback receives it.
        scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /** The activity start that [next] picks out of those the app asked for, once there is one. */
    fun awaitStarted(next: (MainActivity) -> Intent?): Intent {
        var started: Intent? = null
        // started is written inside onActivity and read once that call returns; the !! below
        // cannot fail, because awaitThat returns only after started is non-null and throws on
        // timeout.
        awaitThat {
            scenario.onActivity { started = next(it) }
            started != null
        }
        return started!!
    }

    /** Registration: email, the emailed code, a password; it ends on onboarding. */
    fun register(email: String) {
        type("account-email-field", email)
        click("account-email-continue")
        click("account-registration-start-submit")
        awaitTag("account-registration-code-field")
        // getValue throws if the server recorded no code for this address, which means the
        // registration start never reached the server.
        type("account-registration-code-field", server.sentCodes.getValue(email))
        click("account-registration-code-submit")
        type("account-new-password-field", PASSWORD)
        type("account-new-password-confirmation-field", PASSWORD)
        click("account-registration-complete-submit")
        awaitTag("onboarding-screen")
    }

    /** Registers, skips onboarding and lands on Today. */
    fun registerToToday(email: String) {
        register(email)
        click("onboarding-skip")
        awaitTag("today-screen")
    }

    companion object {
        const val PASSWORD = "Velvet-Salon-2024"
        const val TIMEOUT_MILLIS = 30_000L
    }
}
