/*
 * Renders the About destination and the licences screen in one Compose host and switches between
 * them with a state flag. It checks the version row, the message shown when the link launcher
 * throws, and the licences row. appInfo is built from the metadata the Robolectric application
 * reports, so the expected version name comes from there.
 */
package app.velvitix.feature.settings

import android.app.Application
import android.content.ActivityNotFoundException
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.velvitix.app.environment.installedAppVersion
import app.velvitix.core.designsystem.VelvitixTheme
import app.velvitix.feature.settings.platform.AndroidAboutExternalLinkLauncher
import app.velvitix.feature.settings.ui.AboutAppDestination
import app.velvitix.feature.settings.ui.AboutAppInfo
import app.velvitix.feature.settings.ui.LicensesScreen
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** About shows the installed version, reports a link no app opens, and leads to the licences. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AboutAppTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun aboutShowsTheInstalledVersionAndOpensTheLicences() {
        val installed = RuntimeEnvironment.getApplication().installedAppVersion()
        val appInfo = AboutAppInfo.fromInstalledMetadata(installed.versionName, installed.buildNumber)
        // This is snapshot state, so setting it from onOpenLicenses recomposes the host into
        // LicensesScreen, and onBack switches back.
        var showsLicences by mutableStateOf(false)
        compose.setContent {
            VelvitixTheme(darkTheme = false) {
                if (showsLicences) {
                    LicensesScreen(onBack = { showsLicences = false })
                } else {
                    AboutAppDestination(
                        appInfo = appInfo,
                        // No mail app on this device.
                        externalLinkLauncher = AndroidAboutExternalLinkLauncher { throw ActivityNotFoundException() },
                        onBack = {},
                        onOpenLicenses = { showsLicences = true },
                    )
                }
            }
        }

        // The screen scrolls, so each row is brought into view before it is checked or clicked.
        compose.onNodeWithTag("about-version-row").performScrollTo()
        compose.onNode(hasText("0.2.0")).assertExists()
        compose.onNodeWithTag("about-support-link").performScrollTo().performClick()
        // The launcher's ActivityNotFoundException must appear as this message instead of ending
        // the test with an exception.
        compose.onNodeWithText("Не удалось открыть ссылку: нет подходящего приложения").assertExists()

        // The click flips showsLicences, so the licences text appearing proves the navigation
        // worked.
        compose.onNodeWithTag("about-licenses-row").performScrollTo().performClick()
        compose.onNodeWithTag("licenses-text").assertExists()
    }
}
