package app.velvitix.feature.scheduling.ui

import android.app.Application
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import app.velvitix.core.designsystem.VelvitixTheme
import app.velvitix.core.domain.scheduling.DayAvailabilityState
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.scheduling.SchedulingTestStore
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.resetMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** S6 from a free slot: the calendar hands the slot's start to the appointment start (the day's add menu runs from the start in SchedulingJobsFromStartTest). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CalendarStartAppointmentTest {
    @get:Rule
    val compose = createComposeRule()
    private val store = SchedulingTestStore()

    @After
    fun close() = store.close()

    @Test
    fun freeSlotStartsAnAppointmentAtItsStart() {
        val viewModel = store.viewModel()
        val ready = store.onMain {
            viewModel.activateNewWorkScheduleVersion()
            store.await(viewModel.workScheduleEditorState) { (it as? WorkScheduleEditorUiState.Ready)?.canSave == true }
            viewModel.saveWorkSchedule()
            store.await(viewModel.calendarDayState) {
                (it as? CalendarDayUiState.Ready)?.projection?.selectedDay?.availability?.state == DayAvailabilityState.AVAILABLE
            } as CalendarDayUiState.Ready
        }
        // The screen runs on the test's own main thread from here on.
        Dispatchers.resetMain()
        val started = mutableListOf<Pair<ScheduleDate, Instant?>>()
        compose.setContent {
            VelvitixTheme(darkTheme = false) {
                CalendarDayScreen(
                    state = ready,
                    onRetry = {},
                    onToday = {},
                    onSelectDate = {},
                    onMoveWeek = {},
                    onMoveMonth = {},
                    onCalendarExpandedChange = {},
                    onMarkExpansionFirstRevealShown = {},
                    onOpenWorkSchedule = {},
                    onEditDay = {},
                    onCreateAppointment = { date -> started += date to null },
                    onCreateAppointmentAt = { date, startsAt -> started += date to startsAt },
                    onCreateEvent = {},
                    appointmentCallbacks = CalendarAppointmentCallbacks({}, {}, {}, { _, _ -> }, {}, {}, { _, _ -> }, {}),
                    onOpenEvent = {},
                )
            }
        }

        compose.onNodeWithTag("calendar-agenda-list").performScrollToNode(hasTestTag("calendar-free-time-0"))
        compose.onNodeWithTag("calendar-free-time-0").performClick()

        val firstFree = ready.projection.selectedDay.availability!!.freeIntervals.first().start
        assertEquals(listOf(ready.selectedDate to firstFree), started)
    }
}
