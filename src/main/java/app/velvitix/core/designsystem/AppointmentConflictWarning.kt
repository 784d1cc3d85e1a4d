/*
 * Renders the text body of a scheduling conflict warning from plain strings, so callers pre-format
 * every line. A header block with the title and summary comes first, followed by one block per
 * section. The outer column spaces these blocks by medium, while lines inside a block use xSmall.
 * Section titles carry heading semantics so screen readers can jump between groups. Nothing here
 * handles clicks.
 */
package app.velvitix.core.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

/**
 * One group of a scheduling conflict warning: a title, one line per conflict, and an optional
 * footer such as "and 2 more".
 */
data class AppointmentConflictWarningSection(
    val title: String,
    val rows: List<String>,
    val footer: String? = null,
)

/**
 * The body of a conflict warning: what is being scheduled ([title] and [summary]), then each
 * section in the given order.
 */
@Composable
fun AppointmentConflictWarningContent(
    title: String,
    summary: String,
    sections: List<AppointmentConflictWarningSection>,
    modifier: Modifier = Modifier,
) {
    /**
     * Fills the width given by the caller, for example a dialog body.
     */
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)) {
            // The title is SemiBold on top of the titleSmall style, which sets it apart from the
            // section headings below.
            Text(text = title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(text = summary, style = MaterialTheme.typography.bodyMedium)
        }
        // An empty sections list draws only the header block.
        sections.forEach { section ->
            Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)) {
                Text(
                    text = section.title,
                    modifier = Modifier.semantics { heading() },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                // Each string becomes its own Text, so one row wraps on its own without merging
                // into the next. An empty rows list leaves just the section title.
                section.rows.forEach { row -> Text(text = row, style = MaterialTheme.typography.bodyMedium) }
                // When footer is null the section simply ends after its last row.
                section.footer?.let { footer ->
                    Text(
                        text = footer,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
