/*
 * Shows accounting metrics as tiles, either stacked in one column or in rows of two, depending on
 * the passed-in ratio and the width actually available. AccountingMetrics picks the layout and
 * hands each metric to AccountingMetricTile, which draws an icon, a one-line title and a one-line
 * value on a raised surface. Nothing is remembered between compositions; every tile is built only
 * from its metric model.
 */
package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.core.designsystem.VelvitixSpacing

/**
 * Floor for each tile's height; the weighted spacer inside the tile pushes the value to the bottom
 * of whatever room this leaves.
 */
private val METRIC_MIN_HEIGHT = 68.dp

/**
 * Compared against the width measured by BoxWithConstraints, not the screen width.
 */
private val METRIC_TWO_COLUMN_MIN_WIDTH = 328.dp

@Composable
internal fun AccountingMetrics(
    ratio: Float,
    metrics: List<AccountingMetricUiModel>,
) {
    // BoxWithConstraints is needed so maxWidth reflects the constraints given by the parent.
    BoxWithConstraints {
        // Two columns only below a ratio of 1.5 and when the available width allows it
        val twoColumns = ratio < 1.5f &&
            maxWidth >= METRIC_TWO_COLUMN_MIN_WIDTH
        Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)) {
            if (twoColumns.not()) {
                metrics.forEach { metric ->
                    AccountingMetricTile(metric = metric)
                }
            } else {
                // chunked(2) groups in order, so five metrics give rows [1,2], [3,4] and [5], and
                // the lone last tile, weighted alone, spans the whole row.
                metrics.chunked(2).forEach { pair ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each tile gets weight 1, so the two tiles in a row split its width
                        // equally.
                        pair.forEach { metric ->
                            AccountingMetricTile(
                                metric = metric,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        if (pair.size == 1 && metrics.size == 4) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun AccountingMetricTile(
    metric: AccountingMetricUiModel,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first so the Row weight applies, and the test tag comes from the
    // model.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = METRIC_MIN_HEIGHT)
            .testTag(metric.testTag),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shape = MaterialTheme.shapes.medium,
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null contentDescription makes the icon decorative; the title text carries the
                // meaning.
                Icon(
                    painter = painterResource(metric.iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = metric.tint,
                )
                // The weight lets the title take only the width left after the icon and ellipsize
                // instead of pushing the row wider.
                Text(
                    text = metric.title,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
            // Takes the leftover vertical space, so the value sits at the bottom when the tile is
            // taller than its content.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = metric.value,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
