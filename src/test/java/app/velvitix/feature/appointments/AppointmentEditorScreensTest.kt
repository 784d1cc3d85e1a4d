/*
 * Creates an appointment end to end through the Compose editor and planner destinations, both
 * backed by one AppointmentsViewModel from AppointmentsTestApp. A plannerOpen state flag switches
 * between the two destinations. The editor's when control opens the planner, and the planner's
 * onFinished closes it once the chosen time has gone back to the view model. The test finds nodes
 * by test tag and waits for each one to appear, because loading runs off the UI thread. At the end
 * it waits for the editor's onFinished before reading the stored appointment.
 */
package app.velvitix.feature.appointments

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.velvitix.core.designsystem.VelvitixTheme
import app.velvitix.feature.appointments.ui.AppointmentEditorDestination
import app.velvitix.feature.appointments.ui.AppointmentEditorDestinationMode
import app.velvitix.feature.appointments.ui.AppointmentPlannerDestination
import app.velvitix.feature.appointments.ui.AppointmentPlannerDestinationMode
import app.velvitix.feature.appointments.ui.AppointmentsViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An appointment created at the planner's nearest free time, driven through the editor and planner screens, with AppointmentsViewModel as MainActivity builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppointmentEditorScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = AppointmentsTestApp()

    @After
    fun tearDown() = app.close()

    @Test
    fun anAppointmentIsCreatedAtTheNearestFreeTimeFromTheScreens() {
        app.workWeek()
        val anna = app.client("Анна Смирнова")
        val haircut = app.service("Стрижка", 60, 150_000)
        // Another client's 60-minute appointment at 10:00 fills the clock's current hour, so
        // within workWeek's hours the nearest free start is 11:00.
        app.createAppointment(app.client("Борис Петров"), app.moscow("2025-03-03T10:00"), haircut)
        val viewModel = app.appointmentsViewModel()
        // plannerOpen is Compose state, so changing it recomposes into the other destination;
        // finished is a plain var that only the test's own loop reads.
        var plannerOpen by mutableStateOf(false)
        var finished = false
        compose.setContent {
            VelvitixTheme(darkTheme = false) {
                if (plannerOpen) {
                    AppointmentPlannerDestination(
                        plannerPresenter = viewModel,
                        editorPresenter = viewModel,
                        mode = AppointmentPlannerDestinationMode.CreateForClient(anna, app.now),
                        onFinished = { plannerOpen = false },
                        onEditDay = {},
                        onOpenWorkSchedule = {},
                    )
                } else {
                    AppointmentEditorDestination(
                        presenter = viewModel,
                        mode = AppointmentEditorDestinationMode.CreateForClient(anna, app.now),
                        onFinished = { finished = true },
                        onOpenPlanner = { plannerOpen = true },
                    )
                }
            }
        }
        waitFor("appointment-editor-service-search")
        compose.onNodeWithTag("appointment-editor-service-search").performTextInput("Стри")
        // The service row's tag contains the service id, so the row can be found only after the
        // search has loaded matching services.
        waitFor("appointment-editor-service-$haircut")
        compose.onNodeWithTag("appointment-editor-service-$haircut").performClick()
        compose.onNodeWithTag("appointment-editor-when").performClick()

        waitFor("appointment-planner-nearest")
        compose.onNodeWithTag("appointment-planner-nearest").performScrollTo().performClick()
        // Confirm is pressed only once the nearest-time message is shown, that is, after the
        // nearest-time search has finished.
        waitFor("appointment-planner-nearest-message")
        compose.onNodeWithTag("appointment-planner-confirm").performScrollTo().performClick()

        waitFor("appointment-editor-save")
        compose.onNodeWithTag("appointment-editor-save").performClick()
        awaitFinished { finished }
        val created = app.appointments(anna).single()
        // 11:00 is the first free hour after the taken 10:00 slot, and the price is the service's
        // 150000 minor units.
        assertEquals(app.moscow("2025-03-03T11:00"), created.startsAt)
        assertEquals(150_000L, created.priceMinor)
    }

    /** The save resumes on the main looper, which waitForIdle runs. */
    private fun awaitFinished(finished: () -> Boolean) {
        // Polls for up to 30 seconds, letting Compose reach idle on each pass; the final assertion
        // turns a timeout into a test failure.
        val deadline = System.currentTimeMillis() + 30_000
        while (!finished() && System.currentTimeMillis() < deadline) {
            compose.waitForIdle()
            Thread.sleep(20)
        }
        assertTrue(finished())
    }

    private fun waitFor(tag: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

}
