/*
 * Holds fixed composable lambdas for the appointment planner. They cover button labels, back and
 * forward chevrons, a calendar badge icon, a schedule-setup button and a "start at" heading. Each
 * lambda is built once and kept in a val of this object, so every use shares one instance. None
 * reads parameters or state. The RowScope ones fit button content slots, and the plain ones fit
 * icon or title slots.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

internal object `ComposableSingletons$AppointmentPlannerScreenKt` {
internal val `lambda$-15411187`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Повторить")
  }

/**
 * A null content description hides the icon from accessibility services, so the control hosting it
 * must carry its own label.
 */
internal val `lambda$-1311484134`: @Composable() (() -> Unit) = {
    Icon(painter = painterResource(R.drawable.ic_chevron_left), contentDescription = null)
  }

internal val `lambda$667790097`: @Composable() (() -> Unit) = {
    Icon(painter = painterResource(R.drawable.ic_chevron_right), contentDescription = null)
  }

/**
 * The tint is read from the current MaterialTheme when composed, so the icon follows theme and
 * dark-mode changes.
 */
internal val `lambda$989374994`: @Composable() (() -> Unit) = {
    Icon(
      painter = painterResource(R.drawable.ic_calendar_badge_clock),
      contentDescription = null,
      tint = MaterialTheme.colorScheme.primary,
    )
  }

internal val `lambda$79634527`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Повторить")
  }

/**
 * Icon, spacer and text sit side by side in the button's row, with the spacer keeping a small gap
 * before the label.
 */
internal val `lambda$41383325`: @Composable() (RowScope.() -> Unit) = {
    Icon(
      painter = painterResource(R.drawable.ic_calendar_badge_clock),
      contentDescription = null,
      modifier = Modifier.size(SMALL_ICON_SIZE),
    )
    Spacer(modifier = Modifier.width(VelvitixSpacing.small))
    Text(text = "Настроить график")
  }

/**
 * Marking the text as a heading lets screen readers jump to it.
 */
internal val `lambda$439472952`: @Composable() (() -> Unit) = {
    Text(text = "Начало в", modifier = Modifier.semantics {
        heading()
    })
  }

internal val `lambda$-1180393377`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Готово")
  }

internal val `lambda$-2011047011`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Отмена")
  }
}
