package app.velvitix.feature.onboarding.ui

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import app.velvitix.app.environment.DeviceSettingsPresenter
import app.velvitix.app.environment.DeviceSettingsStateHolder
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.preferences.DataStoreDeviceSettingsRepository
import app.velvitix.core.preferences.DeviceSettings
import app.velvitix.feature.scheduling.SchedulingTestStore
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** O1 and O2 through the OnboardingViewModel, with DataStore settings and the Room schedule. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnboardingJobsTest {
    private val store = SchedulingTestStore()
    private val settings = DataStoreDeviceSettingsRepository(
        PreferenceDataStoreFactory.create(scope = store.scope) {
            File(RuntimeEnvironment.getApplication().filesDir, "onboarding-${UUID.randomUUID()}.preferences_pb")
        },
    )
    private val settingsHolder = DeviceSettingsStateHolder(settings, store.scope)
    private val viewModel = store.held {
        OnboardingViewModel(
            deviceSettingsPresenter = object : DeviceSettingsPresenter {
                override val deviceSettingsState = settingsHolder.state
                override fun retryDeviceSettings() = settingsHolder.retry()
            },
            deviceSettingsRepository = settings,
            scheduleCommitter = DefaultOnboardingScheduleCommitter(store.workScheduleMutations),
            warningDetailsSource = store.warningDetailsSource,
            uuidGenerator = UUID::randomUUID,
            clock = store.clock,
            zoneIdProvider = store.zoneIdProvider,
            locale = Locale.forLanguageTag("ru-RU"),
            is24Hour = true,
            savedState = EmptyOnboardingSavedState,
        )
    }

    @After
    fun close() = store.close()

    @Test
    fun onboardingStoresPreferencesAndTheFirstWorkSchedule() = store.onMain {
        store.keepCollecting(viewModel.onboardingState)
        step(OnboardingStep.OVERVIEW)
        viewModel.next()
        step(OnboardingStep.PREFERENCES)
        viewModel.setClientPackagesEnabled(false)
        viewModel.setExpensesEnabled(true)
        ready { !it.areClientPackagesEnabled && it.areExpensesEnabled }
        viewModel.next()
        step(OnboardingStep.WORK_SCHEDULE)
        viewModel.setWorkScheduleEnabled(true)
        ready { it.isWorkScheduleEnabled }
        viewModel.next()
        step(OnboardingStep.GETTING_STARTED)
        viewModel.complete()

        assertEquals(
            DeviceSettings(areClientPackagesEnabled = false, areExpensesEnabled = true, hasCompletedOnboarding = true),
            store.await(settings.settings) { it.hasCompletedOnboarding },
        )
        val schedule = (store.schedulingQueries.observeActiveWorkScheduleSnapshot().first() as EntityMappingResult.Success).value!!
        val version = schedule.versions.single()
        assertEquals("2025-03-03", version.version.effectiveFromLocalDate)
        assertEquals(5, version.intervals.map { it.weekday }.distinct().size)
        assertEquals(setOf(9 * 60), version.intervals.filter { it.weekday == ScheduleWeekday.MONDAY }.map { it.startMinute }.toSet())
    }

    @Test
    fun skippingOnboardingOnlyMarksItDone() = store.onMain {
        store.keepCollecting(viewModel.onboardingState)
        step(OnboardingStep.OVERVIEW)
        viewModel.skip()

        assertEquals(DeviceSettings(hasCompletedOnboarding = true), store.await(settings.settings) { it.hasCompletedOnboarding })
        assertNull((store.schedulingQueries.observeActiveWorkScheduleSnapshot().first() as EntityMappingResult.Success).value)
    }

    private suspend fun step(step: OnboardingStep) = ready { it.step == step && it.canInteract }

    private suspend fun ready(predicate: (OnboardingUiState.Ready) -> Boolean) =
        store.await(viewModel.onboardingState) { it is OnboardingUiState.Ready && predicate(it) } as OnboardingUiState.Ready
}
