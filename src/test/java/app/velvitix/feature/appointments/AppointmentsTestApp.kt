/*
 * Builds the appointment stack for tests. It creates an in-memory Room database and an
 * AppContainer over it with a fixed clock in Moscow, then wires the editor, planner, reschedule
 * and series-extension holders from the container's persistence; appointmentsViewModel builds the
 * view model on demand. An inline selection coordinator joins the planner to the editor, so a
 * planner choice lands in the editor's draft. Helpers write fixtures (clients, services, a work
 * schedule, appointments) with runBlocking and read stored appointments back. The wait helpers
 * poll state flows while idling Robolectric's main looper, since work posted there runs only when
 * the looper is idled, and close must run after each test.
 */
package app.velvitix.feature.appointments

import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.room.Room
import app.velvitix.app.environment.AppContainer
import app.velvitix.app.environment.VelvitixRootViewModel
import app.velvitix.core.common.coroutines.AppDispatchers
import app.velvitix.core.common.id.UuidGenerator
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.preferences.DataStoreDeviceSettingsRepository
import app.velvitix.core.preferences.velvitixSettingsDataStore
import app.velvitix.feature.appointments.data.AppointmentEditorRequest
import app.velvitix.feature.appointments.domain.AppointmentEditorEvent
import app.velvitix.feature.appointments.domain.AppointmentEditorReducer
import app.velvitix.feature.appointments.ui.AppointmentEditorOverlay
import app.velvitix.feature.appointments.ui.AppointmentEditorStateHolder
import app.velvitix.feature.appointments.ui.AppointmentEditorUiState
import app.velvitix.feature.appointments.ui.AppointmentPlannerApplyResult
import app.velvitix.feature.appointments.ui.AppointmentPlannerEditorSession
import app.velvitix.feature.appointments.ui.AppointmentPlannerSelection
import app.velvitix.feature.appointments.ui.AppointmentPlannerSelectionCoordinator
import app.velvitix.feature.appointments.ui.AppointmentPlannerStateHolder
import app.velvitix.feature.appointments.ui.AppointmentRescheduleStateHolder
import app.velvitix.feature.appointments.ui.AppointmentSeriesExtensionStateHolder
import app.velvitix.feature.appointments.ui.AppointmentsViewModel
import app.velvitix.feature.appointments.ui.SavedStateHandleAppointmentDetailSavedState
import app.velvitix.feature.appointments.ui.SavedStateHandleAppointmentEditorSavedState
import app.velvitix.feature.appointments.ui.SavedStateHandleAppointmentPlannerSavedState
import app.velvitix.feature.clients.domain.ClientInput
import app.velvitix.feature.scheduling.domain.AddWorkScheduleVersionCommand
import app.velvitix.feature.scheduling.domain.WeeklyScheduleIntervalCommand
import app.velvitix.feature.services.domain.ServiceInput
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The editor side of appointments over an in-memory database, built from AppContainer.fromDatabase's
 * persistence the way AppointmentsViewModel builds its holders (the planner hands its selection
 * to the editor). The clock stands on Monday 3 March 2025, 10:00 in Moscow.
 */
internal class AppointmentsTestApp {
    val zoneId: ZoneId = ZoneId.of("Europe/Moscow")
    /**
     * 07:00 UTC is 10:00 in Moscow (UTC+3); the clock stays fixed there, so every read of now in a
     * test returns the same instant.
     */
    val now: Instant = Instant.parse("2025-03-03T07:00:00Z")
    private val clock = Clock.fixed(now, zoneId)
    private val zoneIdProvider = ZoneIdProvider { zoneId }
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each instance gets its own in-memory database, so no stored data carries over from one test
     * to the next.
     */
    val database: VelvitixDatabase = Room.inMemoryDatabaseBuilder(app, VelvitixDatabase::class.java).build()
    /**
     * All holders launch on this scope. SupervisorJob keeps one failed child from cancelling the
     * others, and Dispatchers.Default runs their work off the main looper.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The holders here and appointmentsViewModel all read the container's persistence, clock and
     * zone provider, so they share one database and one time.
     */
    val container = AppContainer.fromDatabase(
        database = database,
        clock = clock,
        uuidGenerator = UuidGenerator { UUID.randomUUID() },
        zoneIdProvider = zoneIdProvider,
        dispatchers = AppDispatchers(Dispatchers.Default, Dispatchers.IO),
        deviceSettingsRepository = DataStoreDeviceSettingsRepository(app.velvitixSettingsDataStore),
    )
    private val persistence = container.persistence

    /**
     * The reducer gets new appointment and service line ids from the mutations' id functions; the
     * editor's saved state sits in a SavedStateHandle of its own.
     */
    val editor = AppointmentEditorStateHolder(
        queries = persistence.appointmentEditorQueries,
        mutations = persistence.appointmentMutations,
        reducer = AppointmentEditorReducer(
            persistence.appointmentMutations::newAppointmentId,
            persistence.appointmentMutations::newServiceLineId,
        ),
        clock = clock,
        zoneIdProvider = zoneIdProvider,
        coroutineScope = scope,
        computationDispatcher = Dispatchers.Default,
        savedState = SavedStateHandleAppointmentEditorSavedState(SavedStateHandle()),
    )
    val planner = AppointmentPlannerStateHolder(
        availabilitySource = persistence.appointmentPlannerAvailabilityQueries,
        selectionCoordinator = object : AppointmentPlannerSelectionCoordinator {
            override fun apply(selection: AppointmentPlannerSelection) =
                if (editor.applyPlannerSelection(selection)) {
                    AppointmentPlannerApplyResult.ACCEPTED_CLOSE
                } else {
                    AppointmentPlannerApplyResult.REJECTED
                }

            override fun applyDuration(editorSession: AppointmentPlannerEditorSession, durationMinutes: Int) =
                editor.applyPlannerDuration(editorSession, durationMinutes)

            override fun adoptDisplayZone(editorSession: AppointmentPlannerEditorSession, zoneId: ZoneId) =
                editor.adoptPlannerDisplayZone(editorSession, zoneId)
        },
        clock = clock,
        coroutineScope = scope,
        computationDispatcher = Dispatchers.Default,
    )
    /**
     * Both holders take positional arguments over the same queries and mutations; the extension
     * reads series data through the detail queries.
     */
    val reschedule = AppointmentRescheduleStateHolder(
        persistence.appointmentEditorQueries, persistence.appointmentMutations, zoneIdProvider, clock, scope,
    )
    val extension = AppointmentSeriesExtensionStateHolder(
        persistence.appointmentDetailQueries, persistence.appointmentMutations, zoneIdProvider, clock, scope,
    )

    /**
     * Creates a client with only a name and returns its id; the cast throws, failing the test, if
     * the write is not Committed.
     */
    fun client(name: String): UUID = runBlocking {
        (persistence.clientMutations.create(ClientInput(name = name)) as VelvitixTransactionResult.Committed).value.id
    }

    /**
     * Creates a catalog service the same way, with its duration in minutes and its price in minor
     * units.
     */
    fun service(title: String, minutes: Int, priceMinor: Long): UUID = runBlocking {
        (persistence.serviceMutations.create(ServiceInput(title, minutes, priceMinor)) as VelvitixTransactionResult.Committed).value.id
    }

    /** Monday to Friday, 09:00–18:00 in Moscow, from 3 March 2025. */
    fun workWeek() = runBlocking {
        val days = listOf(ScheduleWeekday.MONDAY, ScheduleWeekday.TUESDAY, ScheduleWeekday.WEDNESDAY, ScheduleWeekday.THURSDAY, ScheduleWeekday.FRIDAY)
        // Intervals count minutes from midnight, so 9 * 60 = 540 to 18 * 60 = 1080, one interval
        // per weekday, in effect from the clock's day in the Moscow zone.
        val result = persistence.workScheduleMutations.addVersion(
            AddWorkScheduleVersionCommand(
                scheduleId = UUID.randomUUID(),
                versionId = UUID.randomUUID(),
                effectiveFromLocalDate = "2025-03-03",
                timeZoneIdentifier = zoneId.id,
                weeklyIntervals = days.map { WeeklyScheduleIntervalCommand(UUID.randomUUID(), it.rawValue, 9 * 60, 18 * 60) },
            ),
        )
        check(result is VelvitixTransactionResult.Committed) { "schedule not saved: $result" }
    }

    /**
     * Waits for a state that holds until the test acts again (see [awaitMain]).
     */
    fun <T> await(flow: StateFlow<T>, predicate: (T) -> Boolean): T {
        // The value returned is read again after the wait, not the value the predicate saw.
        awaitMain({ flow.value }) { predicate(flow.value) }
        return flow.value
    }

    /**
     * Idles the main looper until [condition] holds, as the app's main thread would run, so the view models on it
     * (the detail's) never hold the holders' work back; a timeout names [state].
     */
    fun awaitMain(state: () -> Any?, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            // Robolectric's main looper runs posted tasks only when it is idled, so each pass
            // drains it before testing the condition.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Past 30 seconds, check throws IllegalStateException with the current state in its
            // message.
            check(System.currentTimeMillis() < deadline) { "timed out at ${state()}" }
            // The short sleep gives the Default dispatcher threads time to run before the next
            // pass.
            Thread.sleep(10)
        }
    }

    /** The appointments view model over a root view model, both built as MainActivity builds them. */
    fun appointmentsViewModel(): AppointmentsViewModel {
        // The root view model serves the appointments view model as both its detail read presenter
        // and its retry coordinator.
        val root = VelvitixRootViewModel(
            clientDetailQueries = persistence.clientDetailQueries,
            clientAccountingQueries = persistence.clientAccountingQueries,
            clientPackageQueries = persistence.clientPackageQueries,
            appointmentDetailQueries = persistence.appointmentDetailQueries,
            clientLedgerRepository = persistence.clientLedgerRepository,
            expenseRepository = persistence.expenseRepository,
            deviceSettingsRepository = container.deviceSettingsRepository,
            clock = container.clock,
            zoneIdProvider = container.zoneIdProvider,
            computationDispatcher = container.dispatchers.computation,
        )
        // One handle backs the editor, planner and detail saved states, so all three keep their
        // state in the same SavedStateHandle.
        val handle = SavedStateHandle()
        return AppointmentsViewModel(
            appointmentEditorQueries = persistence.appointmentEditorQueries,
            appointmentPlannerAvailabilitySource = persistence.appointmentPlannerAvailabilityQueries,
            appointmentMutations = persistence.appointmentMutations,
            appointmentCompletionMutations = persistence.appointmentCompletionMutations,
            appointmentLifecycleMutations = persistence.appointmentLifecycleMutations,
            appointmentDetailReadPresenter = root,
            appointmentDetailReadSource = persistence.appointmentDetailQueries,
            appointmentDetailRetryCoordinator = root,
            uuidGenerator = container.uuidGenerator,
            clock = container.clock,
            zoneIdProvider = container.zoneIdProvider,
            computationDispatcher = container.dispatchers.computation,
            appointmentEditorSavedState = SavedStateHandleAppointmentEditorSavedState(handle),
            appointmentPlannerSavedState = SavedStateHandleAppointmentPlannerSavedState(handle),
            appointmentDetailSavedState = SavedStateHandleAppointmentDetailSavedState(handle),
        )
    }

    fun readyEditor(): AppointmentEditorUiState.Ready =
        await(editor.state) { it is AppointmentEditorUiState.Ready && !it.isSaving } as AppointmentEditorUiState.Ready

    /** Submits the editor and waits for the save, or for the overlay it asks to be confirmed. */
    fun submit(): AppointmentEditorUiState.Ready {
        editor.dispatch(AppointmentEditorEvent.Submit)
        // Stops on either outcome: a saved id, or an overlay other than None that waits for a
        // choice.
        return await(editor.state) {
            it is AppointmentEditorUiState.Ready && !it.isSaving &&
                (it.savedAppointmentId != null || it.overlay != AppointmentEditorOverlay.None)
        } as AppointmentEditorUiState.Ready
    }

    /** Creates an appointment for the client through the editor at startsAt (Moscow wall time). */
    fun createAppointment(clientId: UUID, startsAt: Instant, serviceId: UUID): UUID {
        editor.activateCreate(clientId, initialStartsAt = startsAt)
        readyEditor()
        editor.dispatch(AppointmentEditorEvent.AddCatalogService(serviceId))
        // Any overlay returned by submit is answered with confirmOverlapWarning, so the
        // appointment is saved even when it overlaps another or falls outside working hours.
        if (submit().savedAppointmentId == null) editor.confirmOverlapWarning()
        return saved()
    }

    /** Waits for the save and closes the editor session on it, as the editor destination does. */
    fun saved(): UUID {
        val id = (await(editor.state) { (it as? AppointmentEditorUiState.Ready)?.savedAppointmentId != null } as AppointmentEditorUiState.Ready)
            .savedAppointmentId!!
        // consumeSave must return true for the id just saved, or the check fails the test.
        check(editor.consumeSave(id))
        return id
    }

    /** The client's stored appointments, earliest first. */
    fun appointments(clientId: UUID): List<Appointment> = runBlocking {
        // Takes the first emission of the editor's query for a create session and uses its
        // appointments list; a failed mapping or a null value throws and fails the test. Deleted
        // rows are dropped.
        val result = persistence.appointmentEditorQueries.observe(AppointmentEditorRequest.CreateForClient(clientId)).first()
        (result as EntityMappingResult.Success).value!!.appointments.filter { !it.isDeleted }.sortedBy { it.startsAt }
    }

    /**
     * Parses an ISO local date-time with no offset and places it in Moscow, so "2025-03-03T10:00"
     * becomes 07:00 UTC.
     */
    fun moscow(localDateTime: String): Instant =
        java.time.LocalDateTime.parse(localDateTime).atZone(zoneId).toInstant()

    fun close() {
        // The scope is cancelled before the database closes, so the holders' coroutines are told
        // to stop before their database goes away.
        scope.cancel()
        database.close()
    }
}
