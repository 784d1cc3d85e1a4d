/*
 * Holds fixed pieces of the work schedule screen's UI as composable lambda values. These cover
 * action labels, section labels and footers for lazy list items, an effective date label, and a
 * centered future-only state. Each value is a property of a single object, so it is built once,
 * when the object is first used, and the same lambda instance can be handed out on every
 * recomposition. None of them take parameters. All text comes from string resources, so the
 * content varies only with locale and theme. The receiver type decides where each lambda fits:
 * RowScope ones go in row-based slots, LazyItemScope ones are list item bodies, and the
 * ColumnScope and receiver-less ones fit their matching slots.
 */
package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormSectionLabel
import app.velvitix.core.designsystem.VelvitixSpacing

/**
 * The property names are backtick-quoted and must stay exactly as written for any code that refers
 * to them. The two picker confirm and cancel pairs have identical bodies but remain separate
 * values, so editing one of a pair leaves the other unchanged.
 */
internal object `ComposableSingletons$WorkScheduleScreenKt` {

    /**
     * Retry
     */
    internal val `lambda$149789948`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.work_schedule_retry_action))
    }

    /**
     * Current section label
     */
    internal val `lambda$1596394049`: @Composable LazyItemScope.() -> Unit = {
        VelvitixFormSectionLabel(stringResource(R.string.work_schedule_current_section))
    }

    /**
     * Future versions only state
     */
    internal val `lambda$887662346`: @Composable LazyItemScope.() -> Unit = {
        WorkScheduleFutureOnlyState()
    }

    /**
     * Future versions section label
     */
    internal val `lambda$-587792584`: @Composable LazyItemScope.() -> Unit = {
        VelvitixFormSectionLabel(
            stringResource(R.string.work_schedule_future_section),
            Modifier.padding(top = VelvitixSpacing.medium)
        )
    }

    /**
     * Add version
     */
    internal val `lambda$270473254`: @Composable RowScope.() -> Unit = {
        Icon(
            painterResource(R.drawable.ic_calendar_badge_plus),
            contentDescription = null,
            modifier = Modifier.size(ACTION_ICON_SIZE)
        )
        Spacer(Modifier.width(VelvitixSpacing.small))
        Text(
            stringResource(R.string.work_schedule_add_version_action),
            textAlign = TextAlign.Start
        )
    }

    /**
     * Add version footer
     */
    internal val `lambda$-770641379`: @Composable LazyItemScope.() -> Unit = {
        WorkScheduleSectionFooter(stringResource(R.string.work_schedule_add_version_footer))
    }

    /**
     * Future only state
     */
    internal val `lambda$-962361857`: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(VelvitixSpacing.xLarge),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon is decorative: with a null contentDescription, accessibility services skip
            // it, and the title below carries the meaning. Its onSurfaceVariant tint matches the
            // muted message text, so only the title stands out in full contrast.
            Icon(
                painterResource(R.drawable.ic_calendar_badge_clock),
                contentDescription = null,
                modifier = Modifier.size(FUTURE_ONLY_ICON_SIZE),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The heading semantics let screen reader users jump straight to this title. The
            // column centers each child as a whole, but wrapped lines inside a Text would still
            // start-align. TextAlign.Center keeps every line centered under the icon.
            Text(
                stringResource(R.string.work_schedule_future_only_title),
                modifier = Modifier.semantics { heading() },
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            // The message uses the same muted color as the icon. The gaps between the icon, title
            // and message come from the column's spacedBy(VelvitixSpacing.small), not from padding
            // on each child. Adding another child here gets the same gap automatically.
            Text(
                stringResource(R.string.work_schedule_future_only_message),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * Editor explanation footer
     */
    internal val `lambda$-95240230`: @Composable LazyItemScope.() -> Unit = {
        WorkScheduleSectionFooter(stringResource(R.string.work_schedule_editor_explanation))
    }

    /**
     * Add interval
     */
    internal val `lambda$-598210400`: @Composable RowScope.() -> Unit = {
        Icon(
            painterResource(R.drawable.ic_add),
            contentDescription = null,
            modifier = Modifier.size(ACTION_ICON_SIZE)
        )
        Spacer(Modifier.width(VelvitixSpacing.small))
        Text(stringResource(R.string.work_schedule_editor_add_interval))
    }

    /**
     * Change midnight
     */
    internal val `lambda$1172470223`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.work_schedule_editor_change_midnight))
    }

    /**
     * Picker confirm
     */
    internal val `lambda$417279120`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.work_schedule_editor_picker_confirm))
    }

    /**
     * Cancel
     */
    internal val `lambda$944673170`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.work_schedule_editor_cancel_action))
    }

    /**
     * Effective date label
     */
    internal val `lambda$394743703`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.work_schedule_editor_effective_date),
            modifier = Modifier
                .padding(start = VelvitixSpacing.xxLarge, top = VelvitixSpacing.large)
                .semantics { heading() }
        )
    }

    /**
     * Picker confirm
     */
    internal val `lambda$1953498306`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.work_schedule_editor_picker_confirm))
    }

    /**
     * Cancel
     */
    internal val `lambda$-1771197184`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.work_schedule_editor_cancel_action))
    }
}
