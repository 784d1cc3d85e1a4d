/*
 * Provides fixed composable content for the calendar day screen as top-level values, each reading
 * its text or drawable from resources when it composes. Defining each lambda once gives callers a
 * single stable instance to hand to button content and icon slots. Three of them render the same
 * retry string.
 */
package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import app.velvitix.R

/**
 * The RowScope receiver limits this to row-scoped slots, such as the content of a Material 3
 * button.
 */
internal val `retryButtonLambda-1`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.calendar_retry_action)
    )
}

internal val `configureScheduleTextButtonLambda-1`:
        @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(
            R.string.calendar_configure_schedule_compact
        )
    )
}

/**
 * Takes no receiver, which fits an icon slot; its tint comes from the current MaterialTheme at
 * composition time.
 */
internal val `editDayIconLambda-1`: @Composable () -> Unit =
    {
        Icon(
            painter = painterResource(
                R.drawable.ic_calendar_badge_clock
            ),
            contentDescription = stringResource(
                R.string.calendar_edit_selected_day
            ),
            modifier = Modifier.size(
                CALENDAR_EDIT_DAY_ICON_SIZE
            ),
            tint = MaterialTheme.colorScheme.primary
        )
    }

internal val `retryTextButtonLambda-1`:
        @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.calendar_retry_action)
    )
}

internal val `retryTextButtonLambda-2`:
        @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.calendar_retry_action)
    )
}

/**
 * Has no size modifier, so this Icon keeps its default size, unlike the edit-day icon.
 */
internal val `moreActionsIconLambda-1`: @Composable () -> Unit =
    {
        Icon(
            painter = painterResource(
                R.drawable.ic_more_horizontal
            ),
            contentDescription = stringResource(
                R.string.calendar_actions_menu
            ),
            tint = MaterialTheme.colorScheme.primary
        )
    }
