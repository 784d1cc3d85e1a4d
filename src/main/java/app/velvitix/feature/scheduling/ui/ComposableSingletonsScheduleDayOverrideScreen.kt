/*
 * Supplies fixed composable content for the schedule day override screen: action labels, a section
 * header for the intervals list and an icon-plus-label body for the add-interval button. Each is a
 * single top-level value whose strings and drawable are looked up from resources when it composes,
 * so the same lambda instance can be passed on every use. The receiver type on each value decides
 * where it may be used: the RowScope ones go into row-scoped button content, and the LazyItemScope
 * one goes into a lazy list item.
 */
package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormSectionLabel
import app.velvitix.core.designsystem.VelvitixSpacing

internal val `retryButtonLambda-2`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(
            R.string.schedule_day_override_retry_action
        )
    )
}

/**
 * Top padding of VelvitixSpacing.medium puts space between this header and whatever is laid out
 * above it in the list.
 */
internal val `intervalsSectionLabelLambda-1`: @Composable LazyItemScope.() -> Unit = {
    VelvitixFormSectionLabel(
        text = stringResource(
            R.string.schedule_day_override_intervals_section
        ),
        modifier = Modifier.padding(
            top = VelvitixSpacing.medium
        )
    )
}

/**
 * Null content description because the Text beside it already names the action; the Spacer keeps
 * icon and label VelvitixSpacing.small apart.
 */
internal val `addIntervalButtonLambda-1`: @Composable RowScope.() -> Unit = {
    Icon(
        painter = painterResource(
            R.drawable.ic_add
        ),
        contentDescription = null,
        modifier = Modifier.size(
            ACTION_ICON_SIZE
        )
    )
    Spacer(
        modifier = Modifier.width(
            VelvitixSpacing.small
        )
    )
    Text(
        text = stringResource(
            R.string.schedule_day_override_add_interval
        )
    )
}

internal val `changeMidnightTextLambda-1`:
        @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(
            R.string.schedule_day_override_change_midnight
        )
    )
}

internal val `pickerConfirmTextLambda-1`:
        @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(
            R.string.schedule_day_override_picker_confirm
        )
    )
}

/**
 * Like the other labels here, it holds no state of its own, so one instance serves every use.
 */
internal val `cancelActionTextLambda-1`:
        @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(
            R.string.schedule_day_override_cancel_action
        )
    )
}
