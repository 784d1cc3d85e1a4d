/*
 * Provides the building blocks of grouped forms: a muted section label, a card surface, and the
 * divider between rows. VelvitixFormSection places the label above a card with xSmall spacing. The
 * card adds no padding or dividers of its own, so each row sets its own inset and callers place
 * VelvitixFormRowDivider between rows.
 */
package app.velvitix.core.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

/**
 * A grouped form card: rows stacked on the surface color with rounded corners, to be separated by
 * [VelvitixFormRowDivider].
 */
@Composable
fun VelvitixFormCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Takes the full width and the theme's medium shape, so every form card has the same corners.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        // The Column has no arrangement, so rows sit edge to edge and only explicit dividers
        // separate them.
        Column(content = content)
    }
}

/**
 * A hairline between two rows of a form card, inset at the start like the rows' text.
 */
@Composable
fun VelvitixFormRowDivider() {
    // The large start inset matches the start padding of the form rows, so the line begins under
    // their text, not at the card edge.
    HorizontalDivider(
        modifier = Modifier.padding(start = VelvitixSpacing.large),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/**
 * The small muted heading above a form card.
 */
@Composable
fun VelvitixFormSectionLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The same large inset lines the label up with the text of the rows in the card below. The
    // heading semantics let screen readers jump from section to section.
    Text(
        text = text,
        modifier = modifier
            .padding(horizontal = VelvitixSpacing.large)
            .semantics { heading() },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * A section label, followed by a form card holding [content] when one is given. Without content
 * only the label is drawn, for lists that put the card in an item of its own.
 */
@Composable
fun VelvitixFormSection(
    title: String,
    modifier: Modifier = Modifier,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
    ) {
        VelvitixFormSectionLabel(text = title)
        // A null content draws the label alone.
        if (content != null) VelvitixFormCard(content = content)
    }
}
