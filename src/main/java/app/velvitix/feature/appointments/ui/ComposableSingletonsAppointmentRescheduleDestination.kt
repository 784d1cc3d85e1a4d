/*
 * Keeps two fixed button-content lambdas for the reschedule destination, a retry label and a close
 * label, each created once in this object.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$AppointmentRescheduleDestinationKt` {
internal val `lambda$1404431575`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Повторить")
  }

internal val `lambda$-806339268`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Закрыть")
  }
}
