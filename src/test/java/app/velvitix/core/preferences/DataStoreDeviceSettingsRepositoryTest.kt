package app.velvitix.core.preferences

import android.app.Application
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataStoreDeviceSettingsRepositoryTest {
    @Test
    fun onboardingStoresItsFeatureChoicesAndTheThemeSurvivesARead() = runBlocking {
        val repository = DataStoreDeviceSettingsRepository(RuntimeEnvironment.getApplication().velvitixSettingsDataStore)

        assertEquals(DeviceSettings(), repository.settings.first())
        repository.completeOnboarding(clientPackagesEnabled = false, expensesEnabled = true)
        repository.setThemeMode(AppThemeMode.DARK)

        assertEquals(
            DeviceSettings(
                areClientPackagesEnabled = false,
                areExpensesEnabled = true,
                hasCompletedOnboarding = true,
                themeMode = AppThemeMode.DARK,
            ),
            repository.settings.first(),
        )
    }
}
