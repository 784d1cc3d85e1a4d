/*
 * Turns a call or message request into an Android intent aimed at the given target and hands it to
 * the injected startActivity function. A call opens the dialer through a tel URI rather than
 * placing the call. A message uses an smsto URI. If no activity can handle the intent, or a
 * permission is refused, the result is UNAVAILABLE rather than an exception.
 */
package app.velvitix.feature.clients.platform

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

internal class AndroidClientCommunicationLauncher(
    private val startActivity: (Intent) -> Unit,
) : ClientCommunicationLauncher {
    override fun launch(
        action: ClientCommunicationAction,
        target: String,
    ): ClientCommunicationLaunchResult {
        val intent = when (action) {
            ClientCommunicationAction.CALL -> Intent(
                Intent.ACTION_DIAL,
                Uri.fromParts(TEL_SCHEME, target, null),
            )

            ClientCommunicationAction.MESSAGE -> Intent(
                Intent.ACTION_SENDTO,
                Uri.fromParts(SMSTO_SCHEME, target, null),
            )
        }
        return try {
            startActivity(intent)
            ClientCommunicationLaunchResult.LAUNCHED
        } catch (_: ActivityNotFoundException) {
            ClientCommunicationLaunchResult.UNAVAILABLE
        } catch (_: SecurityException) {
            ClientCommunicationLaunchResult.UNAVAILABLE
        }
    }

    private companion object {
        const val TEL_SCHEME = "tel"
        const val SMSTO_SCHEME = "smsto"
    }
}
