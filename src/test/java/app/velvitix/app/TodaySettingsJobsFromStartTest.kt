package app.velvitix.app

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToIndex
import androidx.core.view.WindowCompat
import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.preferences.AppThemeMode
import app.velvitix.feature.scheduling.domain.AddWorkScheduleVersionCommand
import app.velvitix.feature.scheduling.domain.WeeklyScheduleIntervalCommand
import app.velvitix.feature.selfupdate.SelfUpdatePhase
import app.velvitix.stubs.auth.AuthStandInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * The Today, settings and update jobs from the start: MainActivity on a fresh install, registered and past
 * onboarding, against the stand-ins; the update stand-in serves a newer version than the installed one.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TodaySettingsJobsFromStartTest {
    /**
     * Empty rule: the driver launches the activity itself.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app = AppDriver(composeRule, server)
    /**
     * A getter, so the container is looked up each time it is used, after launch, not when the
     * test instance is built.
     */
    private val persistence get() = app.application.appContainer.persistence
    /**
     * One id per test instance, shared by the seeding helper and selectors such as the
     * client-picker tag.
     */
    private val clientId = UUID.randomUUID()

    @Before
    fun launch() = app.launch()

    @After
    fun close() = app.close()

    /** Today's appointment, the day's free time, the past-open count and the update offer. */
    @Test
    fun todayShowsTheDayFreeTimeAndTheUpdateOffer() {
        app.registerToToday("today@example.org")
        writeClientWithAppointments()
        // Adds a schedule only if none is configured yet; the assertion message prints the result
        // when it is not committed.
        val schedule = runBlocking { persistence.workScheduleMutations.createInitialIfUnconfigured(allDaySchedule()) }
        assertTrue("$schedule", schedule is VelvitixTransactionResult.Committed)

        // Literal Russian texts tie these checks to the app showing its Russian strings.
        app.awaitText("Дальше: Анна Смирнова")
        app.awaitText("Доступна версия 0.3.0")
        app.scrollTo("today-screen", "today-availability")
        app.await(hasContentDescription("Свободно", substring = true))
        app.scrollTo("today-screen", "today-past-open")

        // Brings the list back to its first item before the settings click.
        composeRule.onNodeWithTag("today-screen").performScrollToIndex(0)
        app.click("today-settings")
        app.await(hasTestTag("settings-self-update-row") and hasAnyDescendant(hasText("Доступна версия 0.3.0", substring = true)))
    }

    /** The past unclosed appointments list, from Today's card, and its completion. */
    @Test
    fun pastUnclosedAppointmentsListLeadsToCompletion() {
        app.registerToToday("past@example.org")
        // The returned id is yesterday's appointment, which names its completion action's tag.
        val pastId = writeClientWithAppointments()

        app.scrollTo("today-screen", "today-past-open")
        app.click("today-past-open")
        app.awaitTag("past-open-screen")
        app.awaitText("Анна Смирнова")
        app.click("today-complete-$pastId")
        app.awaitTag("appointment-detail-screen")
    }

    /** Each quick action of Today lands on its editor, through the client picker where it asks for a client. */
    @Test
    fun quickCreateLandsOnEachEditor() {
        app.registerToToday("quick@example.org")
        writeClientWithAppointments()

        // Every action except the new client goes through the client picker first, then its own
        // editor.
        for ((action, editor) in listOf(
            "today-new-appointment" to "appointment-editor-screen",
            "today-new-payment" to "payment-editor-screen",
            "today-new-package" to "package-editor-screen",
        )) {
            app.scrollTo("today-screen", action)
            app.click(action)
            app.awaitText("Выбери клиента")
            app.click("calendar-client-$clientId")
            app.awaitTag(editor)
            // Going back must return to Today before the next action is scrolled to.
            pressBack()
            app.awaitTag("today-screen")
        }
        // The new-client action opens the editor directly, without a picker.
        app.scrollTo("today-screen", "today-new-client")
        app.click("today-new-client")
        app.awaitTag("client-editor-screen")
    }

    /** Turning packages off while one is active asks first; the other switches write at once (expenses start off after skipped onboarding). */
    @Test
    fun featureSwitchesAskBeforeTurningOffAFeatureInUse() {
        app.registerToToday("switches@example.org")
        writeClientWithAppointments()
        runBlocking {
            // An active package is what makes turning packages off ask for confirmation.
            persistence.transactionRunner.write<Unit, Nothing> {
                insertClientPackage(ClientPackage(UUID.randomUUID(), clientId, "10 занятий", 10, createdAt = now))
                VelvitixTransactionDecision.Commit(Unit)
            }
        }
        app.click("today-settings")

        app.click("settings-client-packages-toggle")
        app.awaitTag("settings-disable-confirmation")
        app.awaitText("Выключить абонементы?")
        app.click("settings-disable-confirm-action")
        app.click("settings-expenses-toggle")
        app.click("settings-regular-appointments-toggle")

        // Waits for the last switch to read off on screen before reading the stored settings.
        // Expected afterwards: packages off after confirming, expenses on because they start off
        // and were toggled once, regular appointments off.
        app.await(hasTestTag("settings-regular-appointments-toggle") and isOff())
        val settings = runBlocking { app.application.appContainer.deviceSettingsRepository.settings.first() }
        assertEquals(
            listOf(false, true, false),
            listOf(settings.areClientPackagesEnabled, settings.areExpensesEnabled, settings.areRegularAppointmentsEnabled),
        )
    }

    /** The theme dialog stores the mode and the activity applies it to the system bars. */
    @Test
    fun themeChoiceIsStoredAndApplied() {
        app.registerToToday("theme@example.org")
        app.click("today-settings")

        app.click("settings-theme-picker")
        app.click("settings-theme-mode-DARK")
        // The picker's state description carries the chosen mode's label.
        app.await(hasTestTag("settings-theme-picker") and hasStateDescription("Тёмная"))

        val settings = runBlocking { app.application.appContainer.deviceSettingsRepository.settings.first() }
        assertEquals(AppThemeMode.DARK, settings.themeMode)
        app.scenario.onActivity { activity ->
            val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            // Dark mode must give status bars that are not in light appearance.
            assertFalse(bars.isAppearanceLightStatusBars)
        }
    }

    /** The user guide from Settings pages through its five steps and returns to Settings. */
    @Test
    fun userGuidePagesThroughAndReturnsToSettings() {
        app.registerToToday("guide@example.org")
        app.click("today-settings")
        app.click("settings-user-guide-link")

        app.awaitTag("user-guide-screen")
        // Steps 0 to 3 each advance with the primary button; step 4 ends with its own done button.
        repeat(4) { step ->
            app.awaitTag("user-guide-$step-screen")
            app.click("user-guide-primary-button")
        }
        app.awaitTag("user-guide-4-screen")
        app.click(hasText("Готово"))
        app.awaitTag("settings-screen")
    }

    /** About shows the installed version and leads to the licences. */
    @Test
    fun aboutShowsTheVersionAndTheLicences() {
        app.registerToToday("about@example.org")
        app.click("today-settings")
        app.click("settings-about-row")

        app.awaitTag("about-screen")
        // The manifest's version: 0.2.0, as the code's own wire and update versions say.
        app.await(hasText("0.2.0", substring = true) and hasAnyAncestor(hasTestTag("about-version-row")))
        app.click("about-licenses-row")
        app.awaitTag("licenses-text")
    }

    /** The banner's update downloads and verifies the served APK, installs it and hands on the confirmation. */
    @Test
    @Config(shadows = [RecordingInstallSession::class])
    fun updateDownloadsVerifiesAndInstallsWithConfirmation() {
        // Lets the app request package installs, without which it could not go on to stage the
        // install.
        shadowOf(app.application.packageManager).setCanRequestPackageInstalls(true)
        app.registerToToday("update@example.org")

        app.click("today-self-update-update")
        // The shadow's commit stores the receiver, so its presence means the session was
        // committed.
        waitFor { RecordingInstallSession.statusReceiver != null }
        // The staged bytes must equal that file exactly, so any change in what is downloaded or
        // written fails here.
        assertTrue(File("target/resources.ap_").readBytes().contentEquals(RecordingInstallSession.staged.toByteArray()))
        // single() requires exactly one session, and it must belong to this app's package.
        assertEquals(app.application.packageName, app.application.packageManager.packageInstaller.allSessions.single().appPackageName)

        // The installer asks the user first: the app hands its confirmation on to the system.
        val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending-user-action status carrying a confirmation intent; the app must start that
        // intent before success is reported.
        installerReports(PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation)
        waitFor { shadowOf(app.application).peekNextStartedActivity()?.action == confirmation.action }
        installerReports(PackageInstaller.STATUS_SUCCESS, null)
        val coordinator = app.application.appContainer.selfUpdate!!.coordinator
        // The coordinator must reach UpToDate and the banner must leave Today.
        waitFor { coordinator.selfUpdateState.value.phase == SelfUpdatePhase.UpToDate }
        waitFor { composeRule.onAllNodes(hasTestTag("today-self-update-banner")).fetchSemanticsNodes().isEmpty() }
    }

    /** The installer's status goes back through the IntentSender the app committed the session with. */
    private fun installerReports(status: Int, confirmation: Intent?) {
        // The fill-in intent's extras are merged into the receiver's intent when it is sent, as an
        // installer would report a status.
        val fillIn = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
        confirmation?.let { fillIn.putExtra(Intent.EXTRA_INTENT, it) }
        RecordingInstallSession.statusReceiver!!.sendIntent(app.application, 0, fillIn, null, null)
    }

    /**
     * Each poll idles the main looper so posted work runs before the condition is checked.
     */
    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(AppDriver.TIMEOUT_MILLIS) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        condition()
    }

    /** A client with an appointment later today and an unclosed one yesterday; returns yesterday's id. */
    private fun writeClientWithAppointments(): UUID {
        val zone = app.application.appContainer.zoneIdProvider.currentZoneId()
        val tomorrow = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant()
        // Lands later today, but never past 23:59. Example: at 10:17:45 it is 11:17; at 23:30 it
        // is min(00:30 tomorrow, 23:59) = 23:59.
        val later = minOf(Instant.now().plus(Duration.ofHours(1)), tomorrow.minus(Duration.ofMinutes(1))).truncatedTo(ChronoUnit.MINUTES)
        // Yesterday at 10:00 in the device's zone, which makes an appointment that is past and not
        // closed.
        val yesterday = LocalDate.now(zone).minusDays(1).atTime(10, 0).atZone(zone).toInstant()
        val pastId = UUID.randomUUID()
        val written = runBlocking {
            persistence.transactionRunner.write<Unit, Nothing> {
                // Every row is stamped with the write's own time, as the store requires.
                insertClient(Client(clientId, "Анна Смирнова", createdAt = now))
                insertAppointment(Appointment(UUID.randomUUID(), clientId, later, createdAt = now))
                insertAppointment(Appointment(pastId, clientId, yesterday, createdAt = now))
                VelvitixTransactionDecision.Commit(Unit)
            }
        }
        // The assertion message prints the transaction result if it did not commit.
        assertTrue("$written", written is VelvitixTransactionResult.Committed)
        return pastId
    }

    /**
     * The schedule starts today in the device's zone and gives every weekday one interval from
     * minute 0 to 24 × 60 = 1440, the whole day.
     */
    private fun allDaySchedule(): AddWorkScheduleVersionCommand {
        val zone = app.application.appContainer.zoneIdProvider.currentZoneId()
        return AddWorkScheduleVersionCommand(
            UUID.randomUUID(),
            UUID.randomUUID(),
            LocalDate.now(zone).toString(),
            zone.id,
            ScheduleWeekday.entries.map { WeeklyScheduleIntervalCommand(UUID.randomUUID(), it.rawValue, 0, 24 * 60) },
        )
    }

    private fun pressBack() = app.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun isOff() = androidx.compose.ui.test.isOff()

    /**
     * Matches nodes whose state description equals the text exactly.
     */
    private fun hasStateDescription(text: String) = androidx.compose.ui.test.SemanticsMatcher.expectValue(
        androidx.compose.ui.semantics.SemanticsProperties.StateDescription,
        text,
    )

    /** The host's install session, recording what the app stages and the status receiver it commits with. */
    @Implements(PackageInstaller.Session::class)
    class RecordingInstallSession : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = staged

        @Implementation
        override fun commit(statusReceiver: IntentSender) {
            Companion.statusReceiver = statusReceiver
        }

        companion object {
            /**
             * Held in the companion so the test can read them without reaching the session
             * instance Robolectric creates.
             */
            val staged = ByteArrayOutputStream()
            var statusReceiver: IntentSender? = null
        }
    }

    companion object {
        private lateinit var server: AuthStandInServer

        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            // The update stand-in offers a newer version than the installed 6 / 0.2.0.
            server = AppStandIns.start(updateVersionCode = 7L, updateVersionName = "0.3.0")
        }

        @AfterClass
        @JvmStatic
        fun stopStandIns() = AppStandIns.stop(server)
    }
}
