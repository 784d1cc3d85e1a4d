/*
 * Fixes the app locale to the ru-RU tag and its matching Locale.
 */
package app.velvitix.core.common.locale

import java.util.Locale

/** Локаль приложения. */
object AppLocale {
    const val LANGUAGE_TAG: String = "ru-RU"
    val LOCALE: Locale = Locale.forLanguageTag(LANGUAGE_TAG)
}
