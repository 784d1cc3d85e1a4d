package app.velvitix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.ContactsContract
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.velvitix.app.AppStandIns
import app.velvitix.app.MainActivity
import app.velvitix.stubs.auth.AuthStandInServer
import app.velvitix.stubs.contacts.ContactsStandInProvider
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start of the program (README, "Start the program"), not a test: the stand-ins of stubs/ run
 * (auth, sync and update servers on one local port with the server address setting pointed there,
 * the keystore and the contacts provider), then Robolectric creates the real VelvitixApplication
 * and launches MainActivity. It waits for the first screen, writes it to target/start-screen.png
 * and prints the texts it shows.
 *
 * It runs as a Russian phone of ordinary size: Robolectric's configuration contexts keep the device
 * locale, so the app's own ru-RU pin (AppLocaleContext) takes effect here only when the device is
 * Russian too.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-rRU-w411dp-h891dp")
class StartApp {
    /**
     * createEmptyComposeRule launches nothing itself; it only attaches to the activity that
     * ActivityScenario starts below.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun start() {
        // Registered before the launch, so a contacts query the app makes from its first screen
        // resolves to ContactsStandInProvider under the system contacts authority.
        Robolectric.setupContentProvider(ContactsStandInProvider::class.java, ContactsContract.AUTHORITY)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The first screen is there once both gates have finished checking.
            composeRule.waitUntil(30_000) {
                // All three must hold at once: no checking node from the authentication gate, no
                // account-deletion recovery progress, and at least one root carrying text, so an
                // empty frame between the gates does not count as the first screen.
                composeRule.onAllNodes(hasTestTag("authentication-gate-checking")).fetchSemanticsNodes().isEmpty() &&
                    composeRule.onAllNodes(hasTestTag("account-deletion-recovery-progress")).fetchSemanticsNodes().isEmpty() &&
                    composeRule.onAllNodes(isRoot()).fetchSemanticsNodes().any { it.texts().isNotEmpty() }
            }
            // Lets pending recompositions settle, so the drawn frame and the printed texts come
            // from the same state.
            composeRule.waitForIdle()
            val screenshot = File("target/start-screen.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Sized from the laid-out decor view, which follows the w411dp-h891dp qualifiers;
                // with native graphics the draw gives real pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality of 100 has no effect; the target directory must
                // already exist, or opening the stream throws.
                screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Velvitix started against ${server.baseUrl}; first screen: ${screenshot.absolutePath}")
            // Prints every text of the tree, including field contents, one per line.
            composeRule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { it.texts() }.forEach { println("  $it") }
        }
    }

    /**
     * Takes a node's text, then its editable field value, then recurses depth-first into its
     * children; a node with neither contributes only what its children hold.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            children.flatMap { it.texts() }

    companion object {
        /**
         * Set in startStandIns and read by the test's message; it lives in the companion because
         * JUnit runs the static setup before any instance exists.
         */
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
