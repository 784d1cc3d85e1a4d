package app.velvitix.feature.selfupdate

import android.content.Context

import app.velvitix.core.common.coroutines.AppDispatchers
import app.velvitix.core.preferences.velvitixSettingsDataStore
import app.velvitix.feature.selfupdate.data.DataStoreSelfUpdatePreferences
import app.velvitix.feature.selfupdate.data.OkHttpSelfUpdateTransport
import app.velvitix.feature.selfupdate.data.SelfUpdateEndpoint
import app.velvitix.feature.selfupdate.platform.PackageInstallerSelfUpdateInstaller

import java.io.File
import java.time.Clock

import kotlinx.coroutines.CoroutineScope

import okhttp3.OkHttpClient

internal class SelfUpdateComponents(val coordinator: SelfUpdateCoordinator) {
    companion object {
        const val UPDATES_DIRECTORY_NAME: String = "updates"

        /** Path of the APK object on the update host. */
        const val UPDATE_PATH: String = "/downloads/app.apk"

        /**
         * Returns null when the endpoint does not resolve, so callers must handle running without
         * self-update. [serverBaseUrl] is the server address setting (null: the production host);
         * when set, the APK is fetched from that origin, which may be a local test host.
         */
        fun production(
            context: Context,
            applicationScope: CoroutineScope,
            httpClient: OkHttpClient,
            clock: Clock,
            dispatchers: AppDispatchers,
            serverBaseUrl: String? = null,
        ): SelfUpdateComponents? {
            val endpoint = SelfUpdateEndpoint.resolve(
                (serverBaseUrl?.trimEnd('/') ?: "https://${SelfUpdateEndpoint.PRODUCTION_HOST}") + UPDATE_PATH,
                serverBaseUrl != null,
            ) ?: return null
            // The application context outlives any Activity, so the long-lived coordinator and its
            // dependencies never hold a screen.
            val applicationContext = context.applicationContext
            return SelfUpdateComponents(
                coordinator = SelfUpdateCoordinator(
                    installedVersion = SelfUpdateVersion(
                        6L,
                        "0.2.0",
                    ),
                    transport = OkHttpSelfUpdateTransport(endpoint, httpClient),
                    preferences = DataStoreSelfUpdatePreferences(
                        applicationContext.velvitixSettingsDataStore,
                    ),
                    installer = PackageInstallerSelfUpdateInstaller(applicationContext),
                    updatesDirectory = File(applicationContext.cacheDir, UPDATES_DIRECTORY_NAME),
                    clock = clock,
                    scope = applicationScope,
                    ioDispatcher = dispatchers.io,
                ),
            )
        }
    }
}
