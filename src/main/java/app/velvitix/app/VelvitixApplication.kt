/*
 * Builds the app-wide scope and container lazily on first access, pins the locale on the base
 * context, and binds sync triggers at startup.
 */
package app.velvitix.app

import android.app.Application
import android.content.Context
import app.velvitix.app.environment.AccountSyncComponents
import app.velvitix.app.environment.AppContainer
import app.velvitix.app.environment.SyncComponentsOwner
import app.velvitix.app.environment.SyncTriggerPlatformBindings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal class VelvitixApplication : Application(), SyncComponentsOwner {
    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope; work runs on the
     * Default dispatcher.
     */
    internal val applicationScope: CoroutineScope by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    internal val appContainer: AppContainer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        AppContainer.production(applicationContext, applicationScope)
    }

    override val syncComponents: AccountSyncComponents?
        get() = appContainer.accountSync

    /**
     * Wrapping the base context here makes resources resolved through the application use the
     * pinned locale instead of the device locale.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLocaleContext.pin(base))
    }

    override fun onCreate() {
        super.onCreate()
        SyncTriggerPlatformBindings.bind(
            context = this,
            container = appContainer,
            scope = applicationScope
        )
    }
}
