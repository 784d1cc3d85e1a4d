package app.velvitix.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.preferences.velvitixSettingsDataStore
import app.velvitix.stubs.auth.AuthStandInServer
import java.util.concurrent.TimeUnit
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
import org.robolectric.shadows.ShadowLooper

/** O1 and S6 from the start: MainActivity on a fresh install, against the auth stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SchedulingJobsFromStartTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun launch() {
        runBlocking { ApplicationProvider.getApplicationContext<Context>().velvitixSettingsDataStore.edit { it.clear() } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() = scenario.close()

    private fun await(condition: SemanticsMatcher) =
        composeRule.waitUntil(20_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            composeRule.onAllNodes(condition).fetchSemanticsNodes().isNotEmpty()
        }

    private fun click(tag: String) {
        await(hasTestTag(tag) and isEnabled())
        composeRule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun type(tag: String, text: String) {
        await(hasTestTag(tag) and isEnabled())
        composeRule.onNodeWithTag(tag).performTextInput(text)
    }

    private fun register(email: String) {
        type("account-email-field", email)
        click("account-email-continue")
        click("account-registration-start-submit")
        await(hasTestTag("account-registration-code-field"))
        type("account-registration-code-field", server.sentCodes.getValue(email))
        click("account-registration-code-submit")
        type("account-new-password-field", PASSWORD)
        type("account-new-password-confirmation-field", PASSWORD)
        click("account-registration-complete-submit")
    }

    @Test
    fun onboardingStoresPreferencesAndTheFirstWorkSchedule() {
        register("onboarding@example.org")
        click("onboarding-continue")
        click("onboarding-client-packages")
        click("onboarding-expenses")
        click("onboarding-continue")
        click("onboarding-work-schedule-toggle")
        await(hasTestTag("onboarding-work-schedule-summary"))
        click("onboarding-continue")
        click("onboarding-complete")
        await(hasTestTag("today-screen"))

        val application = ApplicationProvider.getApplicationContext<VelvitixApplication>()
        val settings = runBlocking { application.appContainer.deviceSettingsRepository.settings.first() }
        assertEquals(listOf(false, true, true), listOf(settings.areClientPackagesEnabled, settings.areExpensesEnabled, settings.hasCompletedOnboarding))
        val schedule = runBlocking { application.appContainer.persistence.schedulingQueries.observeActiveWorkScheduleSnapshot().first() }
        assertEquals(1, (schedule as EntityMappingResult.Success).value!!.versions.size)
    }

    /** S6 from the calendar tab: the day's add menu opens the client picker for a new appointment. */
    @Test
    fun calendarDayStartsAnAppointment() {
        register("calendar@example.org")
        click("onboarding-skip")
        click("root-tab-calendar")
        click("calendar-add-menu")
        click("calendar-create-appointment-button")
        await(hasTestTag("calendar-appointment-client-picker"))
    }

    companion object {
        private const val PASSWORD = "Velvet-Salon-2024"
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
