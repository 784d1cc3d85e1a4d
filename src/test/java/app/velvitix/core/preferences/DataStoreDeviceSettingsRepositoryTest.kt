/*
 * Checks that DataStoreDeviceSettingsRepository writes onboarding's feature choices and the theme
 * to a DataStore and reads them back as one DeviceSettings. It runs under Robolectric with its own
 * file-backed store in a temporary folder.
 */
package app.velvitix.core.preferences

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataStoreDeviceSettingsRepositoryTest {
    /**
     * TemporaryFolder gives each test a fresh directory, so the store file starts empty and is
     * removed afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun onboardingStoresItsFeatureChoicesAndTheThemeSurvivesARead() = runBlocking {
        // A store of its own: the app's delegate keeps one store per process, which other tests write.
        val store = PreferenceDataStoreFactory.create { File(folder.root, "velvitix_settings.preferences_pb") }
        val repository = DataStoreDeviceSettingsRepository(store)

        // An empty store reads as the default DeviceSettings.
        assertEquals(DeviceSettings(), repository.settings.first())
        // completeOnboarding records both feature flags and marks onboarding as done; the later
        // theme write must leave them intact.
        repository.completeOnboarding(clientPackagesEnabled = false, expensesEnabled = true)
        repository.setThemeMode(AppThemeMode.DARK)

        // A single read returns all four values, which shows that each write kept the others.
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
