/*
 * Runs the user guide screen under Robolectric in the light theme and clicks its primary button
 * through every step. It checks the progress description and the last step's screen, and checks
 * that the exit callback runs only on the final click.
 */
package app.velvitix.feature.userguide

import android.app.Application
import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.velvitix.core.designsystem.VelvitixTheme
import app.velvitix.feature.userguide.ui.UserGuideScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The user guide pages through its five steps and exits from the last one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserGuideScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun guidePagesThroughEveryStepAndTheLastButtonExits() {
        // Counts the onExit calls, so the test can show that the four paging clicks never exit and
        // the final click exits exactly once.
        var exits = 0
        compose.setContent { VelvitixTheme(darkTheme = false) { UserGuideScreen(onExit = { exits++ }) } }

        compose.onNodeWithTag("user-guide-progress").assertContentDescriptionEquals("Шаг 1 из 5")
        // Four clicks move from step 1 to step 5. waitForIdle lets each page change settle before
        // the next click looks up the button.
        repeat(4) {
            compose.onNodeWithTag("user-guide-primary-button").performClick()
            compose.waitForIdle()
        }
        compose.onNodeWithTag("user-guide-progress").assertContentDescriptionEquals("Шаг 5 из 5")
        compose.onNodeWithTag("user-guide-4-screen").assertExists()
        assertEquals(0, exits)

        compose.onNodeWithText("Готово").performClick()
        assertEquals(1, exits)
    }
}
