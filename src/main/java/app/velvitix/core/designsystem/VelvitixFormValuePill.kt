/*
 * Draws a rounded pill that shows one value on a single line, plus a matching hairline for
 * splitting a pill into parts. The value's Text carries the whole spoken description, so screen
 * readers get one phrase for the pill. The click handler, button role and action label go on the
 * outer Surface only when onClick is given, so a pill without a handler is plain display. Optional
 * trailing content shares the Row with the value and keeps its space, because the value shrinks
 * first.
 */
package app.velvitix.core.designsystem

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A value in a pill, e.g. a date or a time that opens its picker. Screen readers hear
 * [contentDescription] when given, otherwise "[label], [value]". [actionLabel] names the click
 * action. [trailing] sits after the value inside the pill, e.g. an edit button.
 */
@Composable
fun VelvitixFormValuePill(
    value: String,
    modifier: Modifier = Modifier,
    label: String? = null,
    contentDescription: String? = null,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    actionLabel: String? = null,
    fontFamily: FontFamily? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // Uses contentDescription when given; otherwise it joins label and value with ", " and skips a
    // null label. For example, label "Start" and value "09:30" give "Start, 09:30", and with no
    // label the result is just "09:30".
    val description = contentDescription ?: listOfNotNull(label, value).joinToString(", ")
    // Built as a lambda so it can be handed to Surface as its content slot. Inside it, the Row
    // scope is available to trailing.
    val pillContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = PILL_MIN_HEIGHT)
                .padding(horizontal = VelvitixSpacing.medium),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f, fill = false) lets the value take up to the free width without forcing
            // it, so a long value ellipsizes instead of pushing trailing content out of the pill.
            // The semantics block replaces what the text announces with description.
            Text(
                text = value,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .semantics { this.contentDescription = description },
                fontFamily = fontFamily,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Passing the Row's scope lets trailing content use RowScope modifiers such as weight
            // or align.
            trailing?.invoke(this)
        }
    }
    val color = MaterialTheme.colorScheme.surfaceContainerHighest
    // A disabled pill only dims its content colour; the background colour stays the same either
    // way.
    val contentColor = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
    // With onClick set but enabled false, the pill keeps the button role and action label but
    // ignores taps. Without onClick, no click semantics are added at all.
    val clickModifier = if (onClick != null) {
        Modifier.clickable(enabled = enabled, onClickLabel = actionLabel, role = Role.Button, onClick = onClick)
    } else {
        Modifier
    }
    // The caller's modifier is applied first, then the circle clip, then clickable, so the ripple
    // and touch area stay inside the rounded shape.
    Surface(
        modifier = modifier
            .clip(CircleShape)
            .then(clickModifier),
        shape = CircleShape,
        color = color,
        contentColor = contentColor,
        content = pillContent,
    )
}

/**
 * The vertical hairline between the parts of one pill, e.g. a stepper's buttons and its value.
 */
@Composable
fun VelvitixFormPillDivider() {
    VerticalDivider(
        modifier = Modifier.height(PILL_DIVIDER_HEIGHT),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/**
 * This is the minimum height only; the Row can grow taller for larger text.
 */
private val PILL_MIN_HEIGHT = 44.dp
/**
 * Fixed at 24dp, which is shorter than the pill's 44dp minimum height.
 */
private val PILL_DIVIDER_HEIGHT = 24.dp
