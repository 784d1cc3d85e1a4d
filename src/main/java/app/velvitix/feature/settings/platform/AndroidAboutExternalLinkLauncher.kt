package app.velvitix.feature.settings.platform

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Opens About links through Android intents: the support link as a send-to
 * request, the others as view requests.
 */
class AndroidAboutExternalLinkLauncher(
    private val startActivity: (Intent) -> Unit,
) : AboutExternalLinkLauncher {
    override fun launch(link: AboutExternalLink): AboutExternalLinkLaunchResult {
        // The when has no else branch, so a new link forces an explicit choice of action here.
        val action = when (link) {
            AboutExternalLink.SUPPORT -> Intent.ACTION_SENDTO
            AboutExternalLink.WEBSITE,
            AboutExternalLink.PRIVACY,
            -> Intent.ACTION_VIEW
        }
        val request = Intent(action, Uri.parse(link.uri))
        return try {
            // Only ActivityNotFoundException and SecurityException become UNAVAILABLE; any other
            // exception from startActivity reaches the caller.
            startActivity(request)
            AboutExternalLinkLaunchResult.LAUNCHED
        } catch (
            @Suppress("detekt:SwallowedException") e: ActivityNotFoundException,
        ) {
            // No app can handle the link; treat it as an ordinary unavailable link.
            AboutExternalLinkLaunchResult.UNAVAILABLE
        } catch (
            @Suppress("detekt:SwallowedException") e: SecurityException,
        ) {
            // The launch was denied; report the link as unavailable.
            AboutExternalLinkLaunchResult.UNAVAILABLE
        }
    }
}
