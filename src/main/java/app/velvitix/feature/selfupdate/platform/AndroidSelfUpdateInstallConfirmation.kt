package app.velvitix.feature.selfupdate.platform

import android.content.Intent
import app.velvitix.feature.selfupdate.SelfUpdateInstallConfirmation

/** Wraps the system confirmation Intent returned by the installer as a pending user action. */
internal class AndroidSelfUpdateInstallConfirmation(
    private val intent: Intent,
) : SelfUpdateInstallConfirmation {

    /**
     * The result is whatever the supplied starter reports. This class only hands over the intent.
     */
    override fun launch(startActivity: (Intent) -> Boolean): Boolean = startActivity(intent)
}
