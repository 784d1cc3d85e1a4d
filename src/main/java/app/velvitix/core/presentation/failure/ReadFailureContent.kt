/*
 * Draws a centred, full-screen failure panel from a ReadFailurePresentation. The panel shows a
 * heading title, the resolved message, and a retry button whose label comes from the caller's
 * string resource. The caller decides what retry does; this composable only calls onRetry when the
 * button is clicked.
 */
package app.velvitix.core.presentation.failure

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

import app.velvitix.core.designsystem.VelvitixSpacing

@Composable
fun ReadFailureContent(
    presentation: ReadFailurePresentation,
    testTag: String,
    retryLabelRes: Int,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer tag marks the panel itself, so tests can find it whatever the failure kind.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(VelvitixSpacing.xLarge)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        // Scrolling keeps long messages reachable while the Box still centres short content. The
        // second tag joins the caller's tag and the kind's tag, so testTag "clients" with PERIOD
        // gives "clients-period".
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .testTag("$testTag-${presentation.kind.tag}"),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Marked as a heading so accessibility services can jump straight to the title.
            Text(
                text = stringResource(presentation.titleRes),
                modifier = Modifier.semantics { heading() },
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = presentation.message(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Button(onClick = onRetry) {
                Text(stringResource(retryLabelRes))
            }
        }
    }
}
