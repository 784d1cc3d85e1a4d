package app.velvitix.feature.selfupdate.platform

import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Intent builders for the `Activity`-bound self-update surfaces. Side-effect free; starting the
 * activity is left to the caller.
 */
object SelfUpdateIntents {

    /**
     * Opened with ACTION_VIEW by website(). The fragment selects the download section of the page.
     */
    const val WEBSITE_URL = "https://app.example/#beta-android"

    /**
     * The per-app "install unknown apps" settings page for [packageName]. Not every device provides
     * it, so callers should check that it resolves.
     */
    fun manageUnknownAppSources(packageName: String): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:$packageName"),
        )

    /** The download section of the website. */
    fun website(): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_URL))
}
