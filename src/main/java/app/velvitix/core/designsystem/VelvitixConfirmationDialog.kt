/*
 * Builds a Material AlertDialog that puts every action into the confirm slot as a stacked
 * full-width button, leaving the dismiss slot unused. VelvitixConfirmationDialogButton turns each
 * action into a button whose kind and colors follow its style. Its label becomes a spinner while
 * the action is busy. The body slot is dropped entirely when there is neither a message nor
 * content, so the dialog then shows only its title and buttons.
 */
package app.velvitix.core.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A confirmation dialog with its actions stacked full width in the given order. [content] goes
 * under the message, e.g. a list of conflicts. Dismissing outside the buttons calls [onDismiss].
 */
@Composable
fun VelvitixConfirmationDialog(
    title: String,
    actions: List<VelvitixConfirmationDialogAction>,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    message: String? = null,
    content: (@Composable () -> Unit)? = null,
) {
    // onDismissRequest fires on back press or an outside tap. It does not fire on button presses,
    // which call only their own onClick.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            ) {
                // Buttons appear top to bottom in list order, small spacing apart. An empty list
                // leaves the dialog with no buttons.
                actions.forEach { action -> VelvitixConfirmationDialogButton(action) }
            }
        },
        modifier = modifier,
        title = { Text(text = title, textAlign = TextAlign.Start) },
        text = if (message == null && content == null) {
            null
        } else {
            {
                Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium)) {
                    // The message always sits above content when both are given.
                    if (message != null) Text(text = message)
                    content?.invoke()
                }
            }
        },
    )
}

/**
 * Maps one action to a button. PRIMARY and DESTRUCTIVE become filled Buttons, and the two
 * secondary styles become TextButtons. Every style shares the same full-width modifier and label.
 * Only the destructive styles override colors, using velvitixActionColors.destructive as the fill
 * or as the text color.
 */
@Composable
private fun VelvitixConfirmationDialogButton(action: VelvitixConfirmationDialogAction) {
    // A busy action keeps its place but takes no second press.
    val enabled = action.enabled && !action.isBusy
    // The 48 dp minimum height keeps every button a full touch target. The test tag is added only
    // when the action has one.
    val modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = DIALOG_BUTTON_MIN_HEIGHT)
        .then(if (action.testTag != null) Modifier.testTag(action.testTag) else Modifier)
    // The spinner takes LocalContentColor, so it matches the text color of whichever button style
    // encloses it.
    val label: @Composable () -> Unit = {
        if (action.isBusy) {
            CircularProgressIndicator(
                modifier = Modifier.size(DIALOG_BUTTON_PROGRESS_SIZE),
                color = LocalContentColor.current,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text = action.title, textAlign = TextAlign.Center)
        }
    }
    // The when covers every style, so adding a new style fails to compile until it is mapped here.
    when (action.style) {
        VelvitixConfirmationDialogActionStyle.PRIMARY ->
            Button(onClick = action.onClick, modifier = modifier, enabled = enabled) { label() }
        // The destructive fill is paired with onError content so the label stays readable on it.
        VelvitixConfirmationDialogActionStyle.DESTRUCTIVE ->
            Button(
                onClick = action.onClick,
                modifier = modifier,
                enabled = enabled,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.velvitixActionColors.destructive,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) { label() }
        VelvitixConfirmationDialogActionStyle.SECONDARY ->
            TextButton(onClick = action.onClick, modifier = modifier, enabled = enabled) { label() }
        VelvitixConfirmationDialogActionStyle.DESTRUCTIVE_SECONDARY ->
            TextButton(
                onClick = action.onClick,
                modifier = modifier,
                enabled = enabled,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.velvitixActionColors.destructive),
            ) { label() }
    }
}

/**
 * Shared by every dialog button: the minimum height and the spinner's size.
 */
private val DIALOG_BUTTON_MIN_HEIGHT = 48.dp
private val DIALOG_BUTTON_PROGRESS_SIZE = 20.dp
