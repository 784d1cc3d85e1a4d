/*
 * Seeds one client with two appointments in an in-memory Room database and builds TodayStateHolder
 * over Room-backed queries plus a SchedulingReadStateHolder. It then renders TodayScreen and
 * PastOpenAppointmentsScreen from the state the holder produces. todayState() seeds, wires and
 * waits until both the appointment and scheduling sources are Ready; each test calls it once and
 * checks that state before composing. Navigation callbacks append strings to opened, so a click is
 * verified by comparing that list. The clock is fixed at 12:00 Moscow time on 3 March, which
 * decides which appointment is next and which is past and still open.
 */
package app.velvitix.feature.today

import android.app.Application
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.room.Room
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.repository.RoomAppointmentRepository
import app.velvitix.core.data.repository.RoomCalendarBlockRepository
import app.velvitix.core.data.repository.RoomCalendarRepository
import app.velvitix.core.data.repository.RoomTodayRepository
import app.velvitix.core.data.repository.RoomWorkScheduleSnapshotRepository
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.database.entity.AppointmentEntity
import app.velvitix.core.database.entity.ClientEntity
import app.velvitix.core.designsystem.VelvitixTheme
import app.velvitix.core.domain.scheduling.DayAvailabilityState
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.scheduling.data.SchedulingQueries
import app.velvitix.feature.scheduling.ui.SchedulingReadStateHolder
import app.velvitix.feature.scheduling.ui.SchedulingSnapshotReadPresenter
import app.velvitix.feature.today.data.TodayQueries
import app.velvitix.feature.today.domain.TodayHeadline
import app.velvitix.feature.today.ui.PastOpenAppointmentsScreen
import app.velvitix.feature.today.ui.TodayAppointmentContent
import app.velvitix.feature.today.ui.TodayCallbacks
import app.velvitix.feature.today.ui.TodayFormatter
import app.velvitix.feature.today.ui.TodayScreen
import app.velvitix.feature.today.ui.TodaySchedulingContent
import app.velvitix.feature.today.ui.TodaySourceUiState
import app.velvitix.feature.today.ui.TodayStateHolder
import app.velvitix.feature.today.ui.TodayUiState
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Today read from Room through TodayStateHolder, then shown by its screens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TodayJobsTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Moscow is UTC+3, so now is 12:00 local time, today's appointment at 12:00Z is at 15:00, and
     * yesterday's at 10:00Z is at 13:00 on 2 March.
     */
    private val zone = ZoneId.of("Europe/Moscow")
    private val now = Instant.parse("2025-03-03T09:00:00Z")
    private val locale = Locale.forLanguageTag("ru-RU")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), VelvitixDatabase::class.java).build()
    /**
     * Collects every recorded click in order; each test compares it with the exact list it
     * expects.
     */
    private val opened = mutableListOf<String>()

    /**
     * These ids are new for each test instance and are shared by the seeding and by the assertions
     * that look rows up.
     */
    private val clientId = UUID.randomUUID()
    private val todayId = UUID.randomUUID()
    private val yesterdayId = UUID.randomUUID()

    @After
    fun tearDown() {
        // The scope is cancelled first, so the holders stop reading before the database closes.
        scope.cancel()
        database.close()
    }

    /**
     * Inserts rows with this instance's fixed ids on every call, so each test calls it exactly
     * once.
     */
    private fun todayState(): TodayUiState = runBlocking {
        val created = Instant.parse("2025-03-01T08:00:00Z")
        database.clientDao().insert(ClientEntity(id = clientId, name = "Анна Смирнова", createdAt = created, updatedAt = created))
        // 15:00 local time is after the fixed now, which makes this the next appointment.
        database.appointmentDao().insert(
            AppointmentEntity(id = todayId, clientId = clientId, startsAt = Instant.parse("2025-03-03T12:00:00Z"), createdAt = created, updatedAt = created),
        )
        // Yesterday's appointment was never closed, so it belongs to the past-open list.
        database.appointmentDao().insert(
            AppointmentEntity(id = yesterdayId, clientId = clientId, startsAt = Instant.parse("2025-03-02T10:00:00Z"), createdAt = created, updatedAt = created),
        )
        // One calendar-block repository serves both the scheduling queries and the today queries.
        val calendarBlocks = RoomCalendarBlockRepository(database.calendarBlockDao())
        // No work schedule is seeded, so the availability this holder reports is UNCONFIGURED.
        val scheduling = SchedulingReadStateHolder(
            SchedulingQueries(
                RoomWorkScheduleSnapshotRepository(database.workScheduleDao()),
                calendarBlocks,
                RoomCalendarRepository(
                    database, database.appointmentDao(), database.clientDao(), database.clientPackageDao(),
                    database.packageUsageDao(), database.calendarBlockDao(), database.workScheduleDao(),
                ),
            ),
            scope,
        )
        // The clock and the zone provider use the same zone, so the holder's idea of today matches
        // the times shown, and the 24-hour setting matches the formatter below, both showing
        // 15:00.
        val holder = TodayStateHolder(
            queries = TodayQueries(
                RoomAppointmentRepository(database.appointmentDao()),
                RoomTodayRepository(database, database.appointmentDao(), database.clientDao(), database.clientPackageDao(), database.packageUsageDao()),
                calendarBlocks,
            ),
            schedulingSnapshotPresenter = object : SchedulingSnapshotReadPresenter {
                override val schedulingSnapshotState = scheduling.state
                override fun retrySchedulingSnapshot() = scheduling.retry()
            },
            clock = Clock.fixed(now, zone),
            zoneIdProvider = ZoneIdProvider { zone },
            scope = scope,
            initialLocale = locale,
            initialIs24Hour = true,
        )
        withTimeout(20_000) {
            // first returns the matching state, which todayState hands back; the timeout fails the
            // test after 20 s.
            holder.state.first { it.appointments is TodaySourceUiState.Ready && it.scheduling is TodaySourceUiState.Ready }
        }
    }

    /**
     * Built from the state's own zone, with the same locale and 24-hour format the holder was
     * given.
     */
    private fun formatter(state: TodayUiState) = TodayFormatter(locale, state.scope.zoneId, systemTimeOfDayFormat(locale, true))

    @Test
    fun todayShowsTheDaysAppointmentScheduleStatusAndOpensTheAppointment() {
        val state = todayState()
        // Both casts hold because todayState waited for Ready sources.
        val content = (state.appointments as TodaySourceUiState.Ready<TodayAppointmentContent>).value
        val scheduling = (state.scheduling as TodaySourceUiState.Ready<TodaySchedulingContent>).value

        assertEquals(todayId, content.agenda.next?.id)
        // The headline points at the same appointment and its stored instant, not its local time.
        assertEquals(TodayHeadline.NextAppointment(todayId, clientId, Instant.parse("2025-03-03T12:00:00Z")), state.headline)
        assertEquals(DayAvailabilityState.UNCONFIGURED, scheduling.availability?.state)

        compose.setContent {
            VelvitixTheme(darkTheme = false) {
                TodayScreen(
                    state = state,
                    formatter = formatter(state),
                    callbacks = callbacks(),
                    syncAttention = null,
                    onSyncStatusClick = {},
                    updateBanner = null,
                    onRetryAppointments = {},
                    onRetryScheduling = {},
                    onRetrySharedReads = {},
                )
            }
        }
        compose.onNodeWithText("Дальше: Анна Смирнова").assertExists()
        // performScrollToNode fails when no child matches, so these scrolls also check that the
        // schedule message and the 15:00 time are shown.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("График работы не настроен"))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("15:00"))
        // The row tag carries the appointment id; only onOpenAppointment records anything, so
        // exactly one entry is expected.
        compose.onNodeWithTag("today-appointment-$todayId").performClick()
        assertEquals(listOf("open $todayId"), opened)
    }

    @Test
    fun pastOpenListShowsYesterdaysOpenAppointmentAndCompletesIt() {
        val state = todayState()
        val content = (state.appointments as TodaySourceUiState.Ready<TodayAppointmentContent>).value
        // Only yesterday's appointment is past and still open; today's later one is left out.
        assertEquals(listOf(yesterdayId), content.pastOpenDays.flatMap { day -> day.appointments.map { it.id } })

        compose.setContent {
            VelvitixTheme(darkTheme = false) {
                // Both the open and complete callbacks record, so the list shows that the click
                // completed the appointment rather than opening it.
                PastOpenAppointmentsScreen(
                    appointments = state.appointments,
                    formatter = formatter(state),
                    now = state.now,
                    onBack = {},
                    onRetry = {},
                    onOpenAppointment = { opened += "open $it" },
                    onCompleteAppointment = { opened += "complete $it" },
                )
            }
        }
        compose.onNodeWithText("Анна Смирнова").assertExists()
        compose.onNodeWithTag("today-complete-$yesterdayId").performClick()
        assertEquals(listOf("complete $yesterdayId"), opened)
    }

    /**
     * Only onOpenAppointment records anything; every other action does nothing, so opened shows
     * just the open click.
     */
    private fun callbacks() = TodayCallbacks(
        onOpenSettings = {},
        onOpenPastAppointments = {},
        onOpenAppointment = { opened += "open $it" },
        onConfirmAppointment = {},
        onCompleteAppointment = {},
        onEditAppointment = { _, _ -> },
        onRescheduleAppointment = {},
        onCancelAppointment = {},
        onEndAppointmentSeries = {},
        onAddAppointmentPayment = { _, _ -> },
        onOpenEvent = {},
        onOpenCalendar = {},
        onCreateAppointment = {},
        onCreateClient = {},
        onCreatePayment = {},
        onCreatePackage = {},
    )
}
