/*
 * Checks backup export and restore end to end. A client created through the screens is written to
 * a document chosen in an answered system picker, and the same backup is sent through the share
 * chooser. That backup is then restored over a client added later, after which the app restarts
 * its activity and must show the restored message only once. Toasts vanish on the frame clock, so
 * a snapshot apply observer, registered when the test instance is built, records them. close
 * disposes that observer and closes whichever activity scenario is still live.
 */
package app.velvitix.app

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixToastMessage
import app.velvitix.stubs.auth.AuthStandInServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The backup jobs from the start: a new user's client is saved to a backup document and restored from it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackupJobsFromStartTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app = AppDriver(composeRule, server)
    /**
     * Set only after the restore restarts the app; from then on this scenario, not the app's
     * original one, is the live activity.
     */
    private var restarted: ActivityScenario<MainActivity>? = null

    /** Every toast the app shows, in order: a toast lasts only as long as the test's frame clock lets it. */
    private val shownToasts = mutableListOf<VelvitixToastMessage>()
    private val toasts get() = shownToasts.map { it.toast.title }
    /**
     * Runs on every applied snapshot. Any changed State whose value is a toast message is added
     * once, by identity, so the same message object seen again is skipped, while a new message
     * with the same title is counted again.
     */
    private val toastRecorder = Snapshot.registerApplyObserver { changed, _ ->
        changed.mapNotNull { (it as? State<*>)?.value as? VelvitixToastMessage }
            .filter { message -> shownToasts.none { it === message } }
            .forEach(shownToasts::add)
    }

    @After
    fun close() {
        // Unregistered here so the global observer does not outlive this test.
        toastRecorder.dispose()
        // ActivityScenario.close returns Unit, so when a restarted scenario exists the elvis never
        // calls app.close; the original scenario was already closed before the restart.
        restarted?.close() ?: app.close()
    }

    @Test
    fun savedBackupIsRestoredAndTheAppRestartsWithTheRestoredMessage() {
        app.launch()
        app.registerToToday("backup@example.org")
        createClient(CLIENT_NAME)
        openBackupScreen()

        // "save a copy" asks the system picker for a new document; the picker answers with one.
        val saved = ByteArrayOutputStream()
        val savedUri = Uri.parse("content://com.android.externalstorage.documents/document/saved-backup.json")
        // Robolectric's content resolver hands out this stream for the uri, so whatever the app
        // writes ends up in saved.
        shadowOf(app.application.contentResolver).registerOutputStream(savedUri, saved)
        app.click("backup-save-copy")
        app.answerPicker(Intent.ACTION_CREATE_DOCUMENT, savedUri)
        awaitToast(R.string.backup_saved_message)
        assertTrue(saved.toString(Charsets.UTF_8).contains(CLIENT_NAME))

        // The other way out: "send a copy" hands the file to the share sheet through the app's FileProvider.
        app.click("backup-share-copy")
        // Started intents are drained one at a time until the chooser appears; generateSequence
        // stops at the first null.
        val chooser = app.awaitStarted { activity ->
            generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
        }
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent carries the file's
        // uri as EXTRA_STREAM.
        val sharedUri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Reading the shared uri back through the content resolver shows that the provider serves
        // the same backup content.
        val shared = app.application.contentResolver.openInputStream(sharedUri)!!.use { it.readBytes() }
        assertTrue(shared.toString(Charsets.UTF_8).contains(CLIENT_NAME))

        // A client entered after the export is gone once the backup is restored.
        repeat(2) { app.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        createClient(LATER_CLIENT_NAME)
        openBackupScreen()

        // The picked file passes preflight, the user confirms the replacement and restores.
        val pickedUri = Uri.parse("content://com.android.externalstorage.documents/document/picked-backup.json")
        // The picked document serves exactly the bytes that were saved earlier.
        shadowOf(app.application.contentResolver).registerInputStream(pickedUri, ByteArrayInputStream(saved.toByteArray()))
        app.click("backup-select-file")
        app.answerPicker(Intent.ACTION_OPEN_DOCUMENT, pickedUri)
        app.awaitTag("backup-restore-summary")
        // The replacement toggle must be switched on and confirmed in its dialog before the
        // restore action can run.
        clickInReview("backup-replacement-toggle")
        app.click("backup-confirmation-dialog-action")
        clickInReview("backup-restore-action")

        // The restore restarts the task's root with the reset token; the new root shows the message once.
        val restart = awaitRestart()
        // The original scenario is closed, and a new one is launched from the intent the app asked
        // for, as the task's new root.
        app.close()
        restarted = ActivityScenario.launch(restart)
        awaitToast(R.string.backup_restored_message)
        app.click("root-tab-clients")
        app.awaitText(CLIENT_NAME)
        // No node matches, so the client added after the export is gone.
        composeRule.onAllNodes(hasText(LATER_CLIENT_NAME, substring = true)).assertCountEquals(0)

        // Recreating the restarted activity must not show the restored message again, so the count
        // of its title stays at one.
        restarted!!.recreate()
        app.awaitText(CLIENT_NAME)
        assertEquals(1, toasts.count { it == app.application.getString(R.string.backup_restored_message) })
    }

    /**
     * Waits until the message's text is among the recorded toast titles.
     */
    private fun awaitToast(message: Int) {
        val text = app.application.getString(message)
        app.awaitThat { text in toasts }
    }

    /** The review list is lazy: its rows below the summary are composed once scrolled to. */
    private fun clickInReview(tag: String) {
        app.scrollTo("backup-content", tag)
        app.click(tag)
    }

    /**
     * Creates a client from the clients tab and returns to Today, where openBackupScreen and the
     * next steps start.
     */
    private fun createClient(name: String) {
        app.click("root-tab-clients")
        app.click("clients-create-action")
        app.type("client-editor-name", name)
        app.click("client-editor-save")
        app.awaitText(name)
        app.click("root-tab-today")
    }

    private fun openBackupScreen() {
        app.click("today-settings")
        app.click("settings-backup-row")
        app.awaitTag("backup-screen")
    }

    /** The activity start the app asks for next, skipping the pickers answered before. */
    private fun awaitRestart() = app.awaitStarted { activity ->
        generateSequence { shadowOf(activity).nextStartedActivity }
            .firstOrNull { it.component?.className == MainActivity::class.java.name }
    }

    companion object {
        private const val CLIENT_NAME = "Анна Смирнова"
        private const val LATER_CLIENT_NAME = "Ирина Козлова"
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
