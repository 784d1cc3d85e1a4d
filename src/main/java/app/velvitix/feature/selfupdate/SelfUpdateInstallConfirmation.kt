/*
 * Hands a pending install confirmation to startActivity; false marks the install failed.
 */
package app.velvitix.feature.selfupdate

import android.content.Intent

fun interface SelfUpdateInstallConfirmation {
    fun launch(startActivity: (Intent) -> Boolean): Boolean
}
