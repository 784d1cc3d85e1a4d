/*
 * A test fixture for scheduling. It builds an in-memory Room database, a transaction runner, the
 * scheduling queries and mutations, and SchedulingViewModels held in a ViewModelStore as an
 * activity holds them. A movable clock is shared by the view models and, through PersistenceClock,
 * by the transactions, so moving it changes now for both. Construction points Dispatchers.Main at
 * a single-thread executor, and onMain runs test steps there. close clears the view models first,
 * then shuts down that thread, restores Main and closes the database last.
 */
package app.velvitix.feature.scheduling

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.room.Room
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.repository.RoomAppointmentRepository
import app.velvitix.core.data.repository.RoomCalendarBlockRepository
import app.velvitix.core.data.repository.RoomCalendarRepository
import app.velvitix.core.data.repository.RoomClientRepository
import app.velvitix.core.data.repository.RoomWorkScheduleSnapshotRepository
import app.velvitix.core.data.transaction.PersistenceClock
import app.velvitix.core.data.transaction.RoomVelvitixTransactionRunner
import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.preferences.DeviceSettings
import app.velvitix.feature.scheduling.data.CalendarBlockMutations
import app.velvitix.feature.scheduling.data.RepositorySchedulingWarningDetailsSource
import app.velvitix.feature.scheduling.data.ScheduleDayOverrideMutations
import app.velvitix.feature.scheduling.data.SchedulingQueries
import app.velvitix.feature.scheduling.data.WorkScheduleMutations
import app.velvitix.feature.scheduling.ui.CalendarSharedReadPresenter
import app.velvitix.feature.scheduling.ui.CalendarSharedReadState
import app.velvitix.feature.scheduling.ui.EmptyCalendarBlockEditorSavedState
import app.velvitix.feature.scheduling.ui.EmptyCalendarPresentationSavedState
import app.velvitix.feature.scheduling.ui.EmptyScheduleDayOverrideEditorSavedState
import app.velvitix.feature.scheduling.ui.EmptyWorkScheduleEditorSavedState
import app.velvitix.feature.scheduling.ui.SchedulingSnapshotState
import app.velvitix.feature.scheduling.ui.SchedulingViewModel
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeoutOrNull
import org.robolectric.RuntimeEnvironment

/** A clock the test moves forward, read by the view model and the transactions alike. */
class MovableClock(@Volatile var now: Instant, private val zoneId: ZoneId) : Clock() {
    /**
     * Returns whatever now holds at the call. Volatile makes a move from the test thread visible
     * to the main and Default threads.
     */
    override fun instant(): Instant = now
    override fun getZone(): ZoneId = zoneId
    /**
     * The copy takes the current instant and does not follow later changes to the original's now.
     */
    override fun withZone(zone: ZoneId): Clock = MovableClock(now, zone)
}

/**
 * An in-memory database wired the way AppPersistence wires the scheduling slice, and the
 * SchedulingViewModel MainActivity builds on it. The view model's main dispatcher is one thread.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class SchedulingTestStore(start: Instant = Instant.parse("2025-03-03T07:00:00Z")) {
    /**
     * A fixed zone keeps day boundaries independent of the machine running the tests.
     */
    val zoneId: ZoneId = ZoneId.of("Europe/Moscow")
    val clock = MovableClock(start, zoneId)
    /**
     * Every caller asking for the zone gets the same fixed zone as the clock.
     */
    val zoneIdProvider = ZoneIdProvider { zoneId }
    private val mainThread = Executors.newSingleThreadExecutor()
    /**
     * With one thread behind the dispatcher, all main-dispatched work runs one task at a time.
     */
    private val mainDispatcher = mainThread.asCoroutineDispatcher()
    /**
     * The database lives only in memory and is lost when close shuts it.
     */
    val database: VelvitixDatabase =
        Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), VelvitixDatabase::class.java).build()
    /**
     * Transactions stamp times through the shared movable clock and take random ids.
     */
    val transactionRunner = RoomVelvitixTransactionRunner(database, PersistenceClock(clock), zoneIdProvider, UUID::randomUUID)
    private val appointmentRepository = RoomAppointmentRepository(database.appointmentDao())
    private val calendarBlockRepository = RoomCalendarBlockRepository(database.calendarBlockDao())
    /**
     * The calendar repository is given every DAO it joins, all from the same database as the
     * writers.
     */
    val schedulingQueries = SchedulingQueries(
        RoomWorkScheduleSnapshotRepository(database.workScheduleDao()),
        calendarBlockRepository,
        RoomCalendarRepository(
            database = database,
            appointmentDao = database.appointmentDao(),
            clientDao = database.clientDao(),
            clientPackageDao = database.clientPackageDao(),
            packageUsageDao = database.packageUsageDao(),
            calendarBlockDao = database.calendarBlockDao(),
            workScheduleDao = database.workScheduleDao(),
        ),
    )
    val warningDetailsSource =
        RepositorySchedulingWarningDetailsSource(appointmentRepository, RoomClientRepository(database.clientDao()), calendarBlockRepository)
    /**
     * Kept as a field so tests can write schedules directly, and the view model uses this same
     * instance.
     */
    val workScheduleMutations = WorkScheduleMutations(transactionRunner, UUID::randomUUID)
    /**
     * Starts as loaded default settings with no failure, so the calendar does not wait on shared
     * reads. Tests can emit other values.
     */
    val sharedReads = MutableStateFlow(
        CalendarSharedReadState(settings = DeviceSettings(), isLoading = false, isRefreshing = false, hasReadFailure = false),
    )

    init {
        // Main is replaced before any view model is built, because viewModelScope dispatches on
        // Dispatchers.Main.
        Dispatchers.setMain(mainDispatcher)
    }

    /** Runs a test's steps on the main thread, where the screens call the view models. */
    fun <T> onMain(block: suspend CoroutineScope.() -> T): T = runBlocking(mainDispatcher, block)

    /**
     * Built through held, so the view model is owned by the store and cleared by close. A later
     * call returns the same instance instead of a new one.
     */
    fun viewModel(): SchedulingViewModel = held {
        SchedulingViewModel(
            schedulingQueries = schedulingQueries,
            workScheduleMutations = workScheduleMutations,
            scheduleDayOverrideMutations = ScheduleDayOverrideMutations(transactionRunner, UUID::randomUUID),
            calendarBlockMutations = CalendarBlockMutations(transactionRunner, UUID::randomUUID),
            warningDetailsSource = warningDetailsSource,
            uuidGenerator = UUID::randomUUID,
            clock = clock,
            zoneIdProvider = zoneIdProvider,
            computationDispatcher = Dispatchers.Default,
            locale = Locale.forLanguageTag("ru-RU"),
            is24Hour = true,
            calendarSharedReadPresenter = object : CalendarSharedReadPresenter {
                // The presenter exposes sharedReads, and the retry and first-reveal calls do
                // nothing.
                override val calendarSharedReadState = sharedReads
                override fun retryCalendarSharedReads() = Unit
                override fun markCalendarExpansionFirstRevealShown() = Unit
            },
            workScheduleSavedState = EmptyWorkScheduleEditorSavedState,
            calendarPresentationSavedState = EmptyCalendarPresentationSavedState,
            dayOverrideSavedState = EmptyScheduleDayOverrideEditorSavedState,
            calendarBlockSavedState = EmptyCalendarBlockEditorSavedState,
        )
    }

    /** Holds the view models as an activity's store does: close() clears them, which ends their coroutines. */
    val viewModels = ViewModelStore()

    /**
     * The factory runs create only when the store has no view model of T yet. The key is T's
     * class, so each type has one instance.
     */
    inline fun <reified T : ViewModel> held(noinline create: () -> T): T =
        ViewModelProvider.create(viewModels, viewModelFactory { initializer { create() } })[T::class]

    /**
     * Returns the first value passing predicate. After 10 seconds withTimeoutOrNull gives null,
     * which becomes an AssertionError naming the last value seen.
     */
    suspend fun <T : Any> await(flow: Flow<T>, predicate: (T) -> Boolean): T {
        var last: T? = null
        // last is assigned before the predicate runs, so the timeout message shows the final
        // rejected value.
        return withTimeoutOrNull(10_000) { flow.first { last = it; predicate(it) } }
            ?: throw AssertionError("Timed out; last value: $last")
    }

    /** Waits until the view model reads a schedule of [count] versions, as its editors load it. */
    suspend fun awaitScheduleVersions(viewModel: SchedulingViewModel, count: Int) =
        await(viewModel.schedulingSnapshotState) { (it as? SchedulingSnapshotState.Ready)?.snapshot?.versions?.size == count }

    /** A confirmed appointment of [minutes] from [startsAt], with its client. */
    suspend fun addAppointment(startsAt: Instant, minutes: Int = 60): Appointment {
        // The client and the appointment both take their creation time from the movable clock.
        val now = clock.instant()
        val client = Client.createOrNull(id = UUID.randomUUID(), name = "Анна", createdAt = now)!!
        // Fields not passed here keep the constructor's defaults.
        val appointment = Appointment(
            id = UUID.randomUUID(),
            clientId = client.id,
            startsAt = startsAt,
            durationMinutes = minutes,
            createdAt = now,
        )
        // The client is inserted before the appointment that names it, and both commit together in
        // one write transaction.
        transactionRunner.write<Unit, Nothing> {
            insertClient(client)
            insertAppointment(appointment)
            VelvitixTransactionDecision.Commit(Unit)
        }
        return appointment
    }

    fun close() {
        // Clearing first cancels the view models' coroutines while their dispatcher's thread is
        // still running.
        viewModels.clear()
        mainThread.shutdown()
        // Waits up to 5 seconds for queued main-thread tasks to end before Main is restored.
        mainThread.awaitTermination(5, TimeUnit.SECONDS)
        Dispatchers.resetMain()
        // The database closes last, after everything that could read it has stopped.
        database.close()
    }
}
