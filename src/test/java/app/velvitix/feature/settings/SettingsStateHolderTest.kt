/*
 * Runs SettingsStateHolder over a real DataStore file in a temporary folder and an in-memory Room
 * database, with the packages and expenses overviews held as fixed Ready flows. Device settings
 * come from a DeviceSettingsStateHolder over the same repository the holder writes to, so each
 * write flows back through deviceSettings.state into settingsState. await blocks until a matching
 * state arrives or 20 s pass. One test shows that disabling a feature still in use waits for
 * confirmation while an unused one writes at once; the other checks how the stored theme resolves
 * the dark flag.
 */
package app.velvitix.feature.settings

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import app.velvitix.app.environment.DeviceSettingsPresenter
import app.velvitix.app.environment.DeviceSettingsState
import app.velvitix.app.environment.DeviceSettingsStateHolder
import app.velvitix.app.resolveDarkTheme
import app.velvitix.app.themeModeOrSystem
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.database.entity.AppointmentEntity
import app.velvitix.core.database.entity.ClientEntity
import app.velvitix.core.domain.expenses.ExpenseHistoryBuildResult
import app.velvitix.core.domain.expenses.ExpenseHistoryIndex
import app.velvitix.core.preferences.AppThemeMode
import app.velvitix.core.preferences.DataStoreDeviceSettingsRepository
import app.velvitix.feature.expenses.ui.ExpenseHistoryReadPresenter
import app.velvitix.feature.expenses.ui.ExpenseHistoryReadState
import app.velvitix.feature.packages.domain.AccountingPackagesOverviewProjection
import app.velvitix.feature.packages.ui.AccountingPackagesOverviewPresenter
import app.velvitix.feature.packages.ui.AccountingPackagesOverviewUiState
import app.velvitix.feature.settings.data.RoomRegularAppointmentTailCountSource
import app.velvitix.feature.settings.ui.SettingsDisableConfirmation
import app.velvitix.feature.settings.ui.SettingsStateHolder
import app.velvitix.feature.settings.ui.SettingsUiState
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The feature switches and the theme, written to DataStore through SettingsStateHolder. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsStateHolderTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Both the clock and the packages projection use this instant; the seeded appointment on 10
     * March lies after it, so it counts as upcoming.
     */
    private val now = Instant.parse("2025-03-03T09:00:00Z")
    /**
     * The scope is shared by DataStore, the device settings and the holder, and tearDown cancels
     * it before the database closes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), VelvitixDatabase::class.java).build()
    /**
     * The preferences file sits in the rule's fresh folder, so each test starts with no stored
     * file.
     */
    private val repository = DataStoreDeviceSettingsRepository(
        PreferenceDataStoreFactory.create(scope = scope) { File(temp.root, "settings.preferences_pb") },
    )
    // Started only once the test runs: an eager read before the rule has made the folder fails.
    private val deviceSettings by lazy { DeviceSettingsStateHolder(repository, scope, SharingStarted.Eagerly) }

    @After
    fun tearDown() {
        scope.cancel()
        database.close()
    }

    /**
     * Builds a new holder; each test calls this once, after any seeding.
     */
    private fun holder(): SettingsStateHolder {
        // The packages and expenses overviews belong to other parts; here both are read and empty.
        val packages = object : AccountingPackagesOverviewPresenter {
            override val accountingPackagesOverviewState = MutableStateFlow<AccountingPackagesOverviewUiState>(
                AccountingPackagesOverviewUiState.Ready(AccountingPackagesOverviewProjection(emptyList(), now, ZoneOffset.UTC)),
            )
            override fun retryAccountingPackagesOverview() = Unit
        }
        val expenses = object : ExpenseHistoryReadPresenter {
            // The cast fails the test at once if building an empty index does not succeed.
            override val expenseHistoryReadState = MutableStateFlow<ExpenseHistoryReadState>(
                ExpenseHistoryReadState.Ready((ExpenseHistoryIndex.build(emptyList()) as ExpenseHistoryBuildResult.Success).index),
            )
            override fun retryExpenseHistoryRead() = Unit
        }
        // The tail-count source reads the appointment table for the counts shown in the
        // confirmation, and Eagerly starts the state without a collector, so await sees it from
        // the first value.
        return SettingsStateHolder(
            deviceSettingsPresenter = object : DeviceSettingsPresenter {
                // The first access here starts the lazy deviceSettings holder.
                override val deviceSettingsState = deviceSettings.state
                override fun retryDeviceSettings() = deviceSettings.retry()
            },
            packagesPresenter = packages,
            expenseHistoryPresenter = expenses,
            repository = repository,
            coroutineScope = scope,
            regularAppointmentTailCountSource = RoomRegularAppointmentTailCountSource(database.appointmentDao(), Dispatchers.Default),
            clock = Clock.fixed(now, ZoneOffset.UTC),
            sharingStarted = SharingStarted.Eagerly,
        )
    }

    /**
     * Blocks the test thread until settingsState emits a matching value; the 20 s timeout fails
     * the test.
     */
    private fun SettingsStateHolder.await(predicate: (SettingsUiState) -> Boolean): SettingsUiState = runBlocking {
        withTimeout(20_000) { settingsState.first(predicate) }
    }

    @Test
    fun switchingOffRegularAppointmentsInUseAsksFirstAndWritesOnlyOnConfirm() {
        val created = Instant.parse("2025-03-01T08:00:00Z")
        val clientId = UUID.randomUUID()
        runBlocking {
            database.clientDao().insert(ClientEntity(id = clientId, name = "Анна", createdAt = created, updatedAt = created))
            // One appointment on 10 March with a seriesId, so the confirmation below expects
            // exactly one upcoming appointment and one series.
            database.appointmentDao().insert(
                AppointmentEntity(
                    id = UUID.randomUUID(),
                    clientId = clientId,
                    startsAt = Instant.parse("2025-03-10T09:00:00Z"),
                    seriesId = UUID.randomUUID(),
                    createdAt = created,
                    updatedAt = created,
                ),
            )
        }
        val holder = holder()
        // The switches become changeable only once the counts are loaded, so this waits for that
        // before making any request.
        holder.await { it.canChangeRegularAppointments && it.canChangeExpenses }

        holder.requestRegularAppointmentsEnabled(false)
        val asking = holder.await { it.disableConfirmation != null && it.canChangeRegularAppointments }
        assertEquals(SettingsDisableConfirmation.RegularAppointments(upcomingCount = 1, seriesCount = 1), asking.disableConfirmation)
        // Asking writes nothing: the repository still reports the feature as enabled.
        assertTrue(runBlocking { repository.settings.first() }.areRegularAppointmentsEnabled)

        holder.confirmDisableFeature()
        // The switches are enabled again only once every count is fresh after the write.
        holder.await { it.preferences?.areRegularAppointmentsEnabled == false && it.canChangeExpenses }
        assertFalse(runBlocking { repository.settings.first() }.areRegularAppointmentsEnabled)

        // Nothing in use: the switch writes at once.
        holder.requestExpensesEnabled(false)
        // mutationInFlight being null shows the write has ended, and no confirmation was raised
        // along the way.
        val written = holder.await { it.preferences?.areExpensesEnabled == false && it.mutationInFlight == null }
        assertNull(written.disableConfirmation)
    }

    @Test
    fun chosenThemeIsStoredAndResolvesTheDarkFlag() {
        // With no settings loaded the mode falls back to system, so the dark flag follows
        // systemInDarkTheme.
        assertTrue(DeviceSettingsState.Loading.themeModeOrSystem().resolveDarkTheme(systemInDarkTheme = true))
        val holder = holder()
        holder.await { it.canChangeTheme }

        holder.requestThemeMode(AppThemeMode.DARK)
        // Waiting for canChangeTheme as well keeps the next request from starting while this write
        // is still running.
        holder.await { it.preferences?.themeMode == AppThemeMode.DARK && it.canChangeTheme }

        // A stored DARK gives dark even when the system is light, and LIGHT below gives light even
        // when the system is dark.
        assertTrue(deviceSettings.state.value.themeModeOrSystem().resolveDarkTheme(systemInDarkTheme = false))
        holder.requestThemeMode(AppThemeMode.LIGHT)
        holder.await { it.preferences?.themeMode == AppThemeMode.LIGHT && it.mutationInFlight == null }
        assertFalse(deviceSettings.state.value.themeModeOrSystem().resolveDarkTheme(systemInDarkTheme = true))
    }
}
