package app.velvitix.app

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import app.velvitix.core.common.locale.AppLocale

/**
 * Pins the single supported locale independently from the operating-system locale.
 */
internal object AppLocaleContext {
    /**
     * Overrides only the locale list; other fields stay undefined, so the base context keeps its
     * own values for them.
     */
    fun pin(base: Context): Context = base.createConfigurationContext(localeOverride())

    private fun localeOverride(): Configuration {
        val configuration = Configuration()
        // A zero font scale is undefined, so the base font scale stays in effect.
        configuration.fontScale = 0f
        configuration.setLocales(LocaleList(AppLocale.LOCALE))
        return configuration
    }
}
