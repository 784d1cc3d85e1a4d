/*
 * Supplies the row types that fill a form card: value rows, text-field rows, action rows,
 * free-content rows, a two-slot line, and radio rows. All of them pad their start edge with
 * VelvitixSpacing.large, and most take VelvitixFormRowDefaults.minHeight. That way rows line up
 * with each other and with VelvitixFormRowDivider. Clicks are handled by the whole row rather than
 * inner controls, giving one touch target and one accessibility node per row.
 */
package app.velvitix.core.designsystem

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.velvitix.R

/**
 * A label and a value on one line of a form card. With [onClick] the whole row is one button
 * ending in a chevron; without it the row only shows the value. At large font scales the value is
 * stacked under the label. [trailing] sits after the value, e.g. a clear button.
 */
@Composable
fun VelvitixFormValueRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    actionLabel: String? = null,
    supportingText: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Only a row with onClick becomes clickable. The role and actionLabel tell screen readers what
    // activating it does.
    val clickModifier = if (onClick != null) {
        Modifier.clickable(enabled = enabled, onClickLabel = actionLabel, role = Role.Button, onClick = onClick)
    } else {
        Modifier
    }
    // A disabled row dims its value to outline while the label keeps its normal color.
    val valueColor = if (enabled) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.outline
    // The click modifier comes before the padding, so the touch area and ripple cover the padded
    // edges. With a trailing slot the end padding shrinks to xSmall, letting that control sit near
    // the card edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = VelvitixFormRowDefaults.minHeight)
            .then(clickModifier)
            .padding(
                start = VelvitixSpacing.large,
                end = if (trailing == null) VelvitixSpacing.large else VelvitixSpacing.xSmall,
                top = VelvitixSpacing.small,
                bottom = VelvitixSpacing.small,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At or above STACKED_FONT_SCALE the label and value each get the full width, because they
        // would not both fit on one line.
        val stacked = LocalDensity.current.fontScale >= VelvitixFormRowDefaults.STACKED_FONT_SCALE
        // Weight 1 lets the text take the leftover space, while the chevron and trailing keep
        // their natural width.
        Column(modifier = Modifier.weight(1f)) {
            if (stacked) {
                Text(text = label, style = MaterialTheme.typography.bodyLarge)
                Text(text = value, color = valueColor, style = MaterialTheme.typography.bodyLarge)
            } else {
                // The label's minimum width keeps values in different rows starting at the same
                // position. The value fills the rest and aligns to the end.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = label,
                        modifier = Modifier.widthIn(min = VelvitixFormRowDefaults.labelMinWidth),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.width(VelvitixSpacing.medium))
                    Text(
                        text = value,
                        modifier = Modifier.weight(1f),
                        color = valueColor,
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
            // Shown under both layouts, below the label and value.
            if (supportingText != null) {
                Text(
                    text = supportingText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The chevron is decorative, so it has no description of its own; the row's role and click
        // label carry the meaning.
        if (onClick != null) {
            Spacer(Modifier.width(VelvitixSpacing.small))
            Icon(
                painter = painterResource(R.drawable.ic_chevron_forward),
                contentDescription = null,
                modifier = Modifier.size(VelvitixDisclosureIconSize.caption),
                tint = MaterialTheme.colorScheme.outline,
            )
        }
        // With both onClick and trailing, trailing comes after the chevron.
        trailing?.invoke()
    }
}

/**
 * A label with a borderless text field after it, on one line of a form card. [error] is shown
 * under the row and announced as the field's error.
 */
@Composable
fun VelvitixFormFieldRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    error: String? = null,
) {
    // The outer column uses a fresh Modifier. The caller's modifier goes to the text field further
    // down, not to the whole row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VelvitixSpacing.large),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = VelvitixFormRowDefaults.minHeight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                modifier = Modifier.widthIn(min = VelvitixFormRowDefaults.labelMinWidth),
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.width(VelvitixSpacing.medium))
            // The field takes the caller's modifier plus weight 1 to fill the space after the
            // label. The error is also set as a semantics error, so screen readers announce it on
            // the field.
            VelvitixFormTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = modifier
                    .weight(1f)
                    .semantics { if (error != null) error(error) },
                placeholder = placeholder,
                label = label,
                enabled = enabled,
                keyboardOptions = keyboardOptions,
                textAlign = TextAlign.End,
            )
        }
        // The error text sits under the row with small bottom padding, so it does not crowd the
        // next divider.
        if (error != null) {
            Text(
                text = error,
                modifier = Modifier.padding(bottom = VelvitixSpacing.small),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A row that is one accent-colored button, e.g. "Add a date". [leadingContent] puts a plus before
 * the label; [compact] drops the row to the touch-target height.
 */
@Composable
fun VelvitixFormActionRow(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
    leadingContent: Boolean = false,
) {
    // A disabled action switches to the outline color for both the icon and the label.
    val color = if (enabled) MaterialTheme.velvitixActionColors.unfilled else MaterialTheme.colorScheme.outline
    // A compact row drops to 48 dp instead of the standard form row height. The whole row is the
    // button.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = if (compact) COMPACT_ROW_MIN_HEIGHT else VelvitixFormRowDefaults.minHeight)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = VelvitixSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The plus icon takes the label's color and has no description, because the label already
        // names the action.
        if (leadingContent) {
            Icon(
                painter = painterResource(R.drawable.ic_add),
                contentDescription = null,
                modifier = Modifier.size(ACTION_ROW_ICON_SIZE),
                tint = color,
            )
            Spacer(Modifier.width(VelvitixSpacing.small))
        }
        Text(text = label, color = color, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * A label at the start of a form row and free [content] at its end, e.g. a stepper.
 */
@Composable
fun VelvitixFormRow(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The label's weight of 1 pushes the content to the end edge. The content keeps its own width
    // with medium spacing before it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = VelvitixFormRowDefaults.minHeight)
            .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.xSmall),
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        content()
    }
}

/**
 * Lays out a label slot and a value slot side by side: the label takes [labelWeight] of the width
 * and the value, aligned to the end, the rest. The caller's [modifier] carries the row's padding.
 */
@Composable
fun VelvitixFormRowLine(
    label: @Composable () -> Unit,
    value: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    labelWeight: Float = 0.5f,
) {
    // Weights split the width that is left after the medium gap: a labelWeight of 0.3 gives the
    // label 30 percent and the value 70 percent. Compose rejects a zero weight, so labelWeight
    // must lie strictly between 0 and 1.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(labelWeight)) { label() }
        Box(modifier = Modifier.weight(1f - labelWeight), contentAlignment = Alignment.CenterEnd) { value() }
    }
}

/**
 * One choice of a single-choice list in a form card: the whole row selects it.
 */
@Composable
fun VelvitixRadioRow(
    selected: Boolean,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    testTag: String? = null,
) {
    // selectable makes the whole row a radio button for touch and accessibility. The test tag
    // comes before the padding, so it marks the whole row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = VelvitixFormRowDefaults.minHeight)
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .padding(horizontal = VelvitixSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all the free width, which pushes the radio button to the end.
        Text(text = label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // The row handles the click; the button only shows the state.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
    }
}

/**
 * Row-only sizes: the compact action row's height and the plus icon's size.
 */
private val COMPACT_ROW_MIN_HEIGHT = 48.dp
private val ACTION_ROW_ICON_SIZE = 20.dp
