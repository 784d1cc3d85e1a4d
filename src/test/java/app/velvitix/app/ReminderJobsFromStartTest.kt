/*
 * Checks the reminder features end to end under Robolectric. It covers the notification settings
 * screen's permission, time and blocked-state flows, and the alarm that posts the
 * unclosed-appointment reminder. Each test launches the app and registers a fresh account up to
 * Today. It then drives the screen while the shadow notification and alarm managers stand in for
 * the system. Between steps the test changes system state, and returnToTheApp pauses and resumes
 * the activity so the screen reads that state again. Stored settings are read back from the device
 * settings repository.
 */
package app.velvitix.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.feature.appointments.data.AppointmentMutationRejection
import app.velvitix.feature.appointments.domain.AppointmentEditorSubmission
import app.velvitix.feature.appointments.domain.AppointmentServiceLineDraft
import app.velvitix.feature.clients.domain.ClientInput
import app.velvitix.stubs.auth.AuthStandInServer
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlarmManager

/**
 * The reminder jobs from the start: the reminder settings reached from Settings, and the alarm the app
 * schedules delivered to its receiver (ShadowAlarmManager, ShadowNotificationManager).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReminderJobsFromStartTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * Needs the class-level server, which startStandIns sets before test instances are built.
     */
    private val app = AppDriver(composeRule, server)
    /**
     * Getters, so each use fetches the shadows from the launched application.
     */
    private val notifications get() = shadowOf(app.application.getSystemService(NotificationManager::class.java))
    private val alarms: ShadowAlarmManager get() = shadowOf(app.application.getSystemService(AlarmManager::class.java))

    @Before
    fun launch() {
        app.launch()
        // A random address gives every test its own account on the shared server.
        app.registerToToday("reminders-${UUID.randomUUID()}@example.org")
    }

    @After
    fun close() = app.close()

    @Test
    fun settingsAskForThePermissionSetTheTimeAndShowTheBlockedBanner() {
        // Without the permission the system reports notifications as off, as Android 13+ does.
        notifications.setNotificationsEnabled(false)
        openReminderSettings()
        // The toggle requests the notification permission. The refusal below makes the screen show
        // its failure dialog, whose action is tapped next.
        app.click("notification-settings-unclosed-toggle")
        denyPermissionRequest()
        app.awaitTag("notification-settings-failure-dialog")
        app.click("notification-settings-failure-action")

        // Granted later in the system settings: back on the screen, the switch turns reminders on.
        shadowOf(app.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        notifications.setNotificationsEnabled(true)
        // Sets the 24-hour format the picker follows, so the 07 and 30 entered below mean 07:30.
        Settings.System.putString(app.application.contentResolver, Settings.System.TIME_12_24, "24")
        returnToTheApp()
        app.click("notification-settings-unclosed-toggle")
        app.click("notification-settings-time-row")
        app.awaitTag("notification-settings-time-picker")
        val fields = hasSetTextAction() and hasAnyAncestor(hasTestTag("notification-settings-time-picker"))
        // The first text field inside the picker takes the hour, and the second takes the minutes.
        composeRule.onAllNodes(fields)[0].performTextReplacement("07")
        composeRule.onAllNodes(fields)[1].performTextReplacement("30")
        app.click("notification-settings-time-confirm")
        // Stored as minutes from midnight: 7 * 60 + 30 = 450.
        app.awaitThat { settings().unclosedAppointmentReminderMinuteOfDay == 7 * 60 + 30 }
        assertEquals(true, settings().areUnclosedAppointmentRemindersEnabled)

        // Notifications turned off in the system settings show the banner on return.
        notifications.setNotificationsEnabled(false)
        returnToTheApp()
        app.awaitTag("notification-settings-blocked")
        app.awaitTag("notification-settings-open-system-settings")
    }

    @Test
    fun alarmPostsTheUnclosedReminderAndSetsTheNextAlarm() {
        // Now, truncated to whole minutes and moved three hours back, used as the appointment's
        // start.
        val ended = Instant.now().truncatedTo(ChronoUnit.MINUTES).minus(Duration.ofHours(3))
        unclosedAppointment(ended)
        shadowOf(app.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openReminderSettings()
        app.click("notification-settings-unclosed-toggle")
        // Turning reminders on schedules the alarm. awaitThat polls until it appears, and single
        // then requires exactly one.
        app.awaitThat { alarms.scheduledAlarms.isNotEmpty() }
        val alarm = alarms.scheduledAlarms.single()
        val deliveryAt = Instant.ofEpochMilli(alarm.triggerAtMs)
        // Read in the device's default zone, where the alarm's hour must be 20.
        assertEquals(20, deliveryAt.atZone(ZoneId.systemDefault()).hour)

        // Firing delivers the alarm to the app's receiver, which posts the reminder and schedules
        // the next alarm.
        alarms.fireAlarm(alarm)
        app.awaitThat { notifications.getNotification(REMINDER_NOTIFICATION_ID) != null }
        val notification = notifications.getNotification(REMINDER_NOTIFICATION_ID)
        assertEquals("unclosed_appointment_reminders", notification.channelId)
        // The next alarm must land exactly one day after the first delivery time. singleOrNull
        // keeps the wait failing while more than one alarm is scheduled.
        app.awaitThat { alarms.scheduledAlarms.singleOrNull()?.triggerAtMs?.let(Instant::ofEpochMilli) == deliveryAt.plus(Duration.ofDays(1)) }
    }

    private fun openReminderSettings() {
        app.click("today-settings")
        app.click("settings-notifications-row")
        app.awaitTag("notification-settings-screen")
    }

    /** Answers the system's permission dialog that the screen opened with a refusal. */
    private fun denyPermissionRequest() {
        var request: ShadowActivity.PermissionsRequest? = null
        // Polls inside the activity until the screen has issued its permission request, so the
        // answer is never sent before the request exists.
        app.awaitThat { app.scenario.onActivity { request = shadowOf(it).lastRequestedPermission }; request != null }
        app.scenario.onActivity {
            // Answers with one denied result, for the single permission requested.
            it.onRequestPermissionsResult(request!!.requestCode, request!!.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
    }

    /** The user comes back from the system settings: the activity pauses and resumes. */
    private fun returnToTheApp() {
        // Dropping to STARTED pauses the activity and RESUMED resumes it, as leaving for the
        // system settings and coming back would.
        app.scenario.moveToState(Lifecycle.State.STARTED)
        app.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * First value of the settings flow, read on the test thread.
     */
    private fun settings() = runBlocking { app.application.appContainer.deviceSettingsRepository.settings.first() }

    /** An appointment that started and ended hours ago and is still open. */
    private fun unclosedAppointment(startsAt: Instant) = runBlocking {
        val persistence = app.application.appContainer.persistence
        // The cast fails the test if the client was not committed.
        val clientId = (persistence.clientMutations.create(ClientInput(name = "Анна Смирнова")) as VelvitixTransactionResult.Committed).value.id
        val line = AppointmentServiceLineDraft(UUID.randomUUID(), title = "Стрижка", durationMinutes = 60)
        val submission = AppointmentEditorSubmission(UUID.randomUUID(), clientId, startsAt, 60, "Стрижка", null, null, null, listOf(line))
        // The first attempt goes without a confirmation. A warning rejection carries the
        // confirmation, which is sent back on a second attempt. Any other outcome fails the check
        // below, with the result in the message.
        var result = persistence.appointmentMutations.create(submission, null)
        val rejection = (result as? VelvitixTransactionResult.Rejected)?.reason
        if (rejection is AppointmentMutationRejection.WarningConfirmationRequired) {
            result = persistence.appointmentMutations.create(submission, rejection.warning.confirmation)
        }
        check(result is VelvitixTransactionResult.Committed) { "appointment not saved: $result" }
    }

    companion object {
        /**
         * Id under which the reminder notification is looked up in the shadow manager.
         */
        private const val REMINDER_NOTIFICATION_ID = 19794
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
