/*
 * Provides borderless text inputs for form cards. Both public fields delegate to
 * VelvitixBorderlessField, which wraps BasicTextField with the theme's text and cursor colors and
 * a decoration box that draws a placeholder beneath the input. The single-line field leaves width
 * and padding to its caller, usually a form row. The note field pads itself and fills the card.
 * The label is never drawn; it becomes the field's content description.
 */
package app.velvitix.core.designsystem

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

/**
 * A borderless single-line text field for a form card. [placeholder] shows while the value is
 * empty; [label] names the field for screen readers.
 */
@Composable
fun VelvitixFormTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    label: String? = null,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    textAlign: TextAlign = TextAlign.Start,
) {
    // Fixes both line limits at 1, so the field never grows vertically, and turns on singleLine so
    // the text scrolls sideways instead.
    VelvitixBorderlessField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        placeholder = placeholder,
        label = label,
        enabled = enabled,
        keyboardOptions = keyboardOptions,
        textAlign = textAlign,
        singleLine = true,
        minLines = 1,
        maxLines = 1,
    )
}

/**
 * A borderless multi-line note field filling a form card, growing from [minLines] to [maxLines]
 * and scrolling inside beyond that.
 */
@Composable
fun VelvitixFormNoteField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    enabled: Boolean = true,
    minLines: Int = 3,
    maxLines: Int = 8,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // Fills the card width with at least noteMinHeight and pads itself like a row. BasicTextField
    // rejects a minLines below 1 or above maxLines.
    VelvitixBorderlessField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = VelvitixFormRowDefaults.noteMinHeight)
            .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium),
        placeholder = placeholder,
        label = label,
        enabled = enabled,
        keyboardOptions = keyboardOptions,
        textAlign = TextAlign.Start,
        singleLine = false,
        minLines = minLines,
        maxLines = maxLines,
    )
}

/**
 * Shared body of both fields. It builds the text style from bodyLarge with the requested alignment
 * and a color that dims when disabled. A label, when given, is set as the content description. The
 * decoration box centres a single line vertically, or pins a note to the top, and stacks the
 * placeholder under the inner text field.
 */
@Composable
private fun VelvitixBorderlessField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
    placeholder: String?,
    label: String?,
    enabled: Boolean,
    keyboardOptions: KeyboardOptions,
    textAlign: TextAlign,
    singleLine: Boolean,
    minLines: Int,
    maxLines: Int,
) {
    // A single line is centred in a full form row; a note starts at the top of its area.
    val boxModifier = if (singleLine) Modifier.defaultMinSize(minHeight = VelvitixFormRowDefaults.minHeight) else Modifier
    // A disabled field keeps its text visible but shows it in the muted onSurfaceVariant color.
    val textColor = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
    // The alignment goes through textStyle, so the typed text and the placeholder follow the same
    // textAlign.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.semantics { if (label != null) contentDescription = label },
        enabled = enabled,
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = textColor, textAlign = textAlign),
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = { innerTextField ->
            Box(
                modifier = boxModifier.fillMaxWidth(),
                contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
            ) {
                // The placeholder is drawn under the empty field; it adds no semantics of its own.
                if (value.isEmpty() && placeholder != null) {
                    // Uses the outline color and the same style and alignment as the input, so the
                    // hint appears exactly where typing will start.
                    Text(
                        text = placeholder,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.outline,
                        textAlign = textAlign,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // Passing the full width down lets the text align to either edge.
                Box(modifier = Modifier.fillMaxWidth(), propagateMinConstraints = true) { innerTextField() }
            }
        },
    )
}
