package app.velvitix.app

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.stubs.auth.AuthStandInServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** O1 and S6 from the start: MainActivity on a fresh install, against the auth stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SchedulingJobsFromStartTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app = AppDriver(composeRule, server)

    @Before
    fun launch() = app.launch()

    @After
    fun close() = app.close()

    @Test
    fun onboardingStoresPreferencesAndTheFirstWorkSchedule() {
        app.register("onboarding@example.org")
        app.click("onboarding-continue")
        app.click("onboarding-client-packages")
        app.click("onboarding-expenses")
        app.click("onboarding-continue")
        app.click("onboarding-work-schedule-toggle")
        app.await(hasTestTag("onboarding-work-schedule-summary"))
        app.click("onboarding-continue")
        app.click("onboarding-complete")
        app.await(hasTestTag("today-screen"))

        val application = app.application
        val settings = runBlocking { application.appContainer.deviceSettingsRepository.settings.first() }
        assertEquals(listOf(false, true, true), listOf(settings.areClientPackagesEnabled, settings.areExpensesEnabled, settings.hasCompletedOnboarding))
        val schedule = runBlocking { application.appContainer.persistence.schedulingQueries.observeActiveWorkScheduleSnapshot().first() }
        assertEquals(1, (schedule as EntityMappingResult.Success).value!!.versions.size)
    }

    /** S6 from the calendar tab: the day's add menu opens the client picker for a new appointment. */
    @Test
    fun calendarDayStartsAnAppointment() {
        app.registerToToday("calendar@example.org")
        app.click("root-tab-calendar")
        app.click("calendar-add-menu")
        app.click("calendar-create-appointment-button")
        app.await(hasTestTag("calendar-appointment-client-picker"))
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
