/*
 * Drives SelfUpdateCoordinator against a SelfUpdateStandInServer, with the real OkHttp transport,
 * DataStore preferences in a temporary folder and an installer that only records the bytes it
 * receives. coordinator() starts the server and wires these parts together. A test then runs a
 * check, waits with awaitPhase for the phase it expects, and starts installs through
 * startUpdateOnceIdle. The installed version code is 6, so the server's versionCode alone decides
 * whether an update is offered.
 */
package app.velvitix.feature.selfupdate

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import app.velvitix.feature.selfupdate.data.DataStoreSelfUpdatePreferences
import app.velvitix.feature.selfupdate.data.OkHttpSelfUpdateTransport
import app.velvitix.feature.selfupdate.data.SelfUpdateEndpoint
import app.velvitix.stubs.selfupdate.SelfUpdateStandInServer
import com.sun.net.httpserver.Filter
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.FilterOutputStream
import java.time.Clock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The update offer and the update install against the update server stand-in, which serves a real file over HTTP. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SelfUpdateCoordinatorTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * SupervisorJob keeps one failing child from cancelling DataStore and the coordinator;
     * tearDown cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Completed once, by the installer, with the bytes of the file it was handed; tests either
     * await it or check that it never completed.
     */
    private val installedApk = CompletableDeferred<ByteArray>()
    private var server: SelfUpdateStandInServer? = null

    @After
    fun tearDown() {
        server?.stop()
        scope.cancel()
    }

    /**
     * The 300,000 bytes cycle through 0 to 250, so the content is not uniform;
     * TemporaryFolder.newFile throws if the file already exists, so this runs once per test.
     */
    private fun apk(): File = temp.newFile("app.apk").apply { writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }

    private fun coordinator(served: SelfUpdateStandInServer): SelfUpdateCoordinator {
        // The server starts here, so filters added to its context beforehand are already active
        // for the first request.
        server = served.start()
        // requireNotNull fails the test at once if resolve rejects the URL built from baseUrl and
        // APK_PATH.
        val endpoint = requireNotNull(SelfUpdateEndpoint.resolve(served.baseUrl + SelfUpdateStandInServer.APK_PATH, true))
        // The updates directory is a fresh folder, which the verification test inspects afterwards
        // for leftover downloads.
        return SelfUpdateCoordinator(
            installedVersion = SelfUpdateVersion(6L, "0.2.0"),
            transport = OkHttpSelfUpdateTransport(endpoint, OkHttpClient()),
            preferences = DataStoreSelfUpdatePreferences(
                PreferenceDataStoreFactory.create(scope = scope) { File(temp.root, "settings.preferences_pb") },
            ),
            installer = object : SelfUpdateInstaller {
                override fun canRequestPackageInstalls() = true
                // CompletableDeferred.complete ignores any later call, so only the first install
                // is recorded.
                override suspend fun install(apk: File) { installedApk.complete(apk.readBytes()) }
            },
            updatesDirectory = temp.newFolder("updates"),
            clock = Clock.systemUTC(),
            scope = scope,
            ioDispatcher = Dispatchers.IO,
        )
    }

    /**
     * Blocks for up to 20 s until a state's phase matches, then returns the whole state; the
     * timeout fails the test.
     */
    private fun SelfUpdateCoordinator.awaitPhase(predicate: (SelfUpdatePhase) -> Boolean): SelfUpdateUiState = runBlocking {
        withTimeout(20_000) { selfUpdateState.first { predicate(it.phase) } }
    }

    /** The check finishes by recording its time; an update started before that is ignored as busy. */
    private fun SelfUpdateCoordinator.startUpdateOnceIdle() = runBlocking {
        withTimeout(20_000) {
            // startUpdate is repeated every 20 ms while the phase is still Available, and the loop
            // ends as soon as the coordinator leaves Available.
            while (selfUpdateState.value.phase is SelfUpdatePhase.Available) {
                startUpdate()
                delay(20)
            }
        }
    }

    @Test
    fun launchCheckOffersTheNewerServedVersionOnTheBannerUntilDismissed() {
        val coordinator = coordinator(SelfUpdateStandInServer(apk(), versionCode = 7, versionName = "0.3.0"))

        coordinator.checkOnLaunch()
        // Version code 7 is newer than the installed 6, so the launch check offers it and shows
        // the banner.
        val state = coordinator.awaitPhase { it is SelfUpdatePhase.Available }

        assertEquals(SelfUpdateVersion(7L, "0.3.0"), state.update?.version)
        assertTrue(state.showsTodayBanner)
        coordinator.dismissUpdate()
        assertFalse(coordinator.selfUpdateState.value.showsTodayBanner)
    }

    @Test
    fun updateDownloadsVerifiesAndHandsTheServedApkToTheInstaller() {
        val file = apk()
        val coordinator = coordinator(SelfUpdateStandInServer(file, versionCode = 7))
        coordinator.checkForUpdates()
        coordinator.awaitPhase { it is SelfUpdatePhase.Available }

        coordinator.startUpdateOnceIdle()
        val apkBytes = runBlocking { withTimeout(20_000) { installedApk.await() } }

        assertTrue(file.readBytes().contentEquals(apkBytes))
        // After the handover the phase stays Installing until an install status arrives; Succeeded
        // then moves it to UpToDate.
        assertTrue(coordinator.selfUpdateState.value.phase is SelfUpdatePhase.Installing)
        coordinator.onInstallStatus(SelfUpdateInstallStatus.Succeeded)
        assertEquals(SelfUpdatePhase.UpToDate, coordinator.selfUpdateState.value.phase)
    }

    @Test
    fun downloadWhoseSha256DiffersFromTheServedOneIsRefusedAndDeleted() {
        val served = SelfUpdateStandInServer(apk(), versionCode = 7)
        // Every byte of the GET body is altered on the way, so the file no longer has the hash
        // the HEAD announced.
        served.context.filters += object : Filter() {
            override fun description() = "alters the download"
            override fun doFilter(exchange: HttpExchange, chain: Chain) {
                // Only GET is altered; other requests reach the handler unchanged.
                if (exchange.requestMethod == "GET") {
                    // A null input stream keeps the request as it is, and only the response body
                    // is swapped for the wrapper.
                    exchange.setStreams(null, object : FilterOutputStream(exchange.responseBody) {
                        // FilterOutputStream routes array writes through write(Int) one byte at a
                        // time, so this single override covers the whole body.
                        override fun write(b: Int) = super.write(b xor 0x5A)
                    })
                }
                // The handler runs after the swap, so it writes through the wrapper.
                chain.doFilter(exchange)
            }
        }
        val coordinator = coordinator(served)
        coordinator.checkForUpdates()
        coordinator.awaitPhase { it is SelfUpdatePhase.Available }

        coordinator.startUpdateOnceIdle()
        val state = coordinator.awaitPhase { it is SelfUpdatePhase.Failed }

        assertEquals(SelfUpdateFailure.VERIFICATION, (state.phase as SelfUpdatePhase.Failed).failure)
        assertFalse(installedApk.isCompleted)
        // listFiles returns null when the folder is gone, and isNullOrEmpty accepts that as well
        // as an empty folder.
        assertTrue(File(temp.root, "updates").listFiles().isNullOrEmpty())
    }

    @Test
    fun servedVersionThatIsNotNewerIsNoUpdate() {
        // Version code 6 equals the installed one, so the check ends in UpToDate with no banner.
        val coordinator = coordinator(SelfUpdateStandInServer(apk(), versionCode = 6))

        coordinator.checkForUpdates()
        val state = coordinator.awaitPhase { it == SelfUpdatePhase.UpToDate }

        assertFalse(state.showsTodayBanner)
    }
}
