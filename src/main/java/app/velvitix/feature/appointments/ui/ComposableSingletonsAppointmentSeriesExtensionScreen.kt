/*
 * Keeps one button-content lambda whose retry label comes from a string resource, so unlike the
 * hard-coded labels above it follows the current locale.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.velvitix.R

internal object `ComposableSingletons$AppointmentSeriesExtensionScreenKt` {
internal val `lambda$1286769828`: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.appointment_editor_retry_action))
  }
}
